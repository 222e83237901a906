/*
 * Lays out fixed-width receipt text for order tickets and PIX payment tickets, with 32 or 48
 * columns chosen from the width string. build walks the header, customer, items, totals, notes and
 * footer in order, appending each line with a trailing newline to one StringBuilder. padLine and
 * center do all column alignment, brl turns cents into an amount string, and formatDate reformats
 * the stored timestamp. The PIX output comes in parts: buildPixTicket and buildPixTicketFooter
 * return text, while buildPixFooterBytes returns ISO-8859-1 bytes that wrap the raster from
 * EscPosRaster.qrCodeBytes with an optional centered key line.
 */
package com.wellatix.android

import com.google.zxing.WriterException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds ESC/POS receipt text and bytes for order tickets and PIX tickets.
 * Byte output is encoded as ISO-8859-1 (Latin-1).
 */
object EscPosBuilder {

    private const val ESC = ""
    private const val GS  = ""

    // Printer commands
    private const val INIT      = ""
    private const val BOLD_ON   = ""
    private const val BOLD_OFF  = ""
    private const val BIG_ON    = ""
    private const val BIG_OFF   = ""
    private const val CTR_ON    = ""
    private const val CTR_OFF   = ""
    private const val CUT       = ""

    // -----------------------------------------------------------------------

    private fun brl(cents: Long): String =
        "" + "".format(Locale.US, cents / 100.0)

    /**
     * Pads [left] and [right] with spaces to fill [cols] characters.
     * Truncates [left] when the combo is too long, always keeping at
     * least one space between both parts.
     */
    private fun padLine(left: String, right: String, cols: Int): String {
        // Keeps room for the right part plus one separating space. For example, with cols 32 and a
        // 6-character right part, maxLeft is 25, so a 30-character left part is cut to 25 and the
        // gap becomes 1.
        val maxLeft = cols - right.length - 1
        // maxOf(0, …) keeps the substring end from going negative when the right part fills the
        // whole line, which leaves the left part empty.
        val l = if (left.length > maxLeft) left.substring(0, maxOf(0, maxLeft)) else left
        val gap = cols - l.length - right.length
        // When the right part is longer than cols minus one, the line comes out wider than cols
        // rather than shortening the right part.
        return l + " ".repeat(maxOf(1, gap)) + right
    }

    /** Centers [text] in a line of [cols] characters, each [charWidth] columns wide. */
    private fun center(text: String, cols: Int, charWidth: Int = 1): String {
        val textWidth = text.length
        // Padding is measured in wide-character cells. With cols 32, charWidth 2 and 10
        // characters, that gives (16 - 10) / 2 = 3 spaces. Text that is too long gets no padding
        // and is not truncated.
        val padTotal = maxOf(0, (cols / charWidth - textWidth) / 2)
        return " ".repeat(padTotal) + text
    }

    private fun formatDate(isoCreatedAt: String): String {
        return try {
            // Parse in UTC then display in device local zone.
            val inFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale("", ""))
            inFmt.timeZone = TimeZone.getTimeZone("UTC")
            // Only the first 19 characters are parsed, so fractional seconds or an offset after
            // them are dropped and the time is always read as UTC. A null parse result returns the
            // input unchanged.
            val date = inFmt.parse(isoCreatedAt.take(19)) ?: return isoCreatedAt
            val outFmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("", ""))
            outFmt.timeZone = TimeZone.getDefault()
            outFmt.format(date)
        } catch (_: Exception) {
            // Any parse failure falls back to printing the raw string.
            isoCreatedAt
        }
    }

    // -----------------------------------------------------------------------
    // Order ticket
    // -----------------------------------------------------------------------

    /**
     * Builds the order ticket text. The caller is responsible for
     * converting it to bytes.
     *
     * @param width "58" gives 32 columns, anything else 48.
     */
    fun build(
        order: OrderRow,
        items: List<OrderItemRow>,
        storeName: String,
        width: String,
        cityName: String?,
        skipCut: Boolean = false,
    ): String {
        val cols = if (width == "58") 32 else 48
        val dash = "-".repeat(cols)
        val eq   = "=".repeat(cols)

        val sb = StringBuilder()
        fun line(s: String) { sb.append(s).append("\n") }

        // Init
        line(INIT)

        // Header
        line(eq)
        // The store name is centered as if each character took two columns.
        line("$BIG_ON${center(storeName.uppercase(), cols, 2)}$BIG_OFF")
        line("$BOLD_ON${center("COMANDA", cols)}$BOLD_OFF")
        line(center(formatDate(order.created_at), cols))
        line(eq)
        // The paid banner appears only for the exact status "paid".
        if (order.mp_split_status == "paid") {
            line("$BIG_ON${center("PEDIDO PAGO", cols, 2)}$BIG_OFF")
            line(center("Não cobrar na entrega/retirada", cols))
            line(eq)
        }

        // Customer
        line("${order.customer_name ?: ""}")
        order.customer_phone?.takeIf { it.isNotBlank() }?.let { line("${it}") }
        cityName?.takeIf { it.isNotBlank() }?.let { line("CIDADE: $it") }
        // Each branch adds one line. Only DELIVERY also prints an address, and only when that
        // address is not blank.
        when (order.fulfillment) {
            "DELIVERY" -> {
                line("")
                order.address_text?.takeIf { it.isNotBlank() }?.let { line("END: $it") }
            }
            "TABLE" -> line("")
            else -> line("")
        }
        line(eq)

        // Items
        for (item in items) {
            val qtyStr    = "${item.qty} "
            val priceStr  = brl(item.unit_price_cents_snapshot)
            // When the line is too long, padLine shortens the quantity and name part, so the price
            // always stays whole.
            line(padLine(qtyStr + item.product_name_snapshot, priceStr, cols))
            // Add-ons are listed one per line with their quantity and no price.
            for (addon in item.order_item_add_ons) {
                line("${addon.qty} ${addon.add_on_name_snapshot}")
            }
            item.notes?.takeIf { it.isNotBlank() }?.let { line("${it}") }
            line(dash)
        }

        // Totals
        line(eq)
        // A null fee counts as zero. The fee line shows only for DELIVERY with a positive fee, and
        // shows ISENTA when the fee is exempted.
        val feeCents = order.delivery_fee_cents ?: 0L
        if (order.fulfillment == "DELIVERY" && feeCents > 0) {
            val feeVal = if (order.delivery_fee_exempted == true) "ISENTA" else brl(feeCents)
            line(padLine("TAXA DE ENTREGA:", feeVal, cols))
        }
        // The total is printed from total_cents as stored. It is not summed from the items or the
        // fee.
        line("$BOLD_ON${padLine("TOTAL:", brl(order.total_cents), cols)}$BOLD_OFF")
        line(padLine("PAGAMENTO:", order.payment ?: "", cols))
        line(eq)

        // Notes
        order.notes?.takeIf { it.isNotBlank() }?.let {
            line("${it}")
            line(dash)
        }

        // Footer
        line("$CTR_ON${center("Obrigado!", cols)}$CTR_OFF")
        // Ids shorter than 8 characters are used in full.
        val short = order.id.take(8).uppercase()
        // The suffix comes from the current time at printing, not from created_at, so a reprint
        // can show a different number.
        val orderNo = "#$short${SimpleDateFormat("", Locale("", "")).format(Date())}"
        line("$CTR_ON${center(orderNo, cols)}$CTR_OFF")

        // Cut
        line("")
        line("")
        // skipCut drops only this final line. The two lines before it are always added.
        if (!skipCut) line("")

        return sb.toString()
    }

    // -----------------------------------------------------------------------
    // PIX ticket: header and amount as text.
    // -----------------------------------------------------------------------

    fun buildPixTicket(
        storeName: String,
        cents: Long,
        @Suppress("UNUSED_PARAMETER") pixKey: String,
        width: String,
    ): String {
        val cols = if (width == "58") 32 else 48
        val sb = StringBuilder()
        fun line(s: String) { sb.append(s).append("\n") }

        line(INIT)
        line("$BIG_ON${center(storeName.uppercase(), cols, 2)}$BIG_OFF")
        // The amount is centered at double width, like the store name.
        line("$BIG_ON${center(brl(cents), cols, 2)}$BIG_OFF")
        line("")
        return sb.toString()
    }

    fun buildPixTicketFooter(pixKey: String, width: String): String {
        val cols = if (width == "58") 32 else 48
        val sb = StringBuilder()
        fun line(s: String) { sb.append(s).append("\n") }
        line("")
        // pixKey is non-null here, and a blank key still prints its label.
        line(center("Chave: $pixKey", cols))
        line("")
        line("")
        line("")
        return sb.toString()
    }

    /**
     * Raw bytes for the QR block: prefix, the GS v 0 raster, then an
     * optional centered key line.
     */
    @Throws(WriterException::class)
    fun buildPixFooterBytes(pixQr: String, pixKey: String?, width: String): ByteArray {
        val cols = if (width == "58") 32 else 48
        val prefixBytes = "".toByteArray(Charsets.ISO_8859_1)
        // A WriterException from QR encoding is passed on to the caller.
        val qrBytes = EscPosRaster.qrCodeBytes(pixQr)
        // A null or blank key gives no key line.
        val keyLine = if (!pixKey.isNullOrBlank()) "" + center("$pixKey", cols) + "" else ""
        val footerBytes = (keyLine + "").toByteArray(Charsets.ISO_8859_1)
        // The bytes are joined in a fixed order: prefix, then raster, then key line and footer.
        return prefixBytes + qrBytes + footerBytes
    }
}
