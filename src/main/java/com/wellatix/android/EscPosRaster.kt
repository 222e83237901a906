package com.wellatix.android

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Renders a QR code to an ESC/POS GS v 0 raster bitmap command.
 * Output: ready-to-send byte array you can concatenate with text bytes.
 */
object EscPosRaster {

    fun cutBytes(): ByteArray = byteArrayOf()

    /**
     * Returns GS v 0 bitmap command bytes for the QR code with module size
     * [moduleSizePx]. The overall QR will be (matrixWidth * moduleSizePx)
     * pixels square.
     *
     * Format: [1D 76 30 m xL xH yL yH data…]
     *   - m  = 0 (normal density)
     *   - xL,xH = bytes per row (little-endian)
     *   - yL,yH = rows (little-endian)
     *
     * No trailing newline.
     */
    @Throws(WriterException::class)
    fun qrCodeBytes(text: String, moduleSizePx: Int = 6): ByteArray {
        val hints: Map<EncodeHintType, Any> = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        val writer = QRCodeWriter()
        val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)

        val dim = bitMatrix.width
        val scaledDim = dim * moduleSizePx
        val bytesPerRow = (scaledDim + 7) / 8
        val data = ByteArray(bytesPerRow * scaledDim)

        for (sy in 0 until scaledDim) {
            val qy = sy / moduleSizePx
            for (sx in 0 until scaledDim) {
                val qx = sx / moduleSizePx
                val isDark = bitMatrix.get(qx, qy)
                if (isDark) {
                    val by = sy * bytesPerRow + sx / 8
                    val bit = 7 - (sx % 8)
                    data[by] = (data[by].toInt() or (1 shl bit)).toByte()
                }
            }
        }

        val m = 0x00.toByte()
        val xL = (bytesPerRow % 256).toByte()
        val xH = (bytesPerRow / 256).toByte()
        val yL = (scaledDim % 256).toByte()
        val yH = (scaledDim / 256).toByte()

        return byteArrayOf(
            0x1D, 0x76, 0x30, m,
            xL, xH, yL, yH
        ) + data
    }
}
