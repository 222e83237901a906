package com.wellatix.android

/**
 * Configuración completa de una impresora para un rol.
 */
data class RolePrinterConfig(
    val channel: PrinterChannel = PrinterChannel.NONE,
    // ── WIFI ──────────────────────────────────────
    val ip: String = "",
    val port: Int = PrintTransport.DEFAULT_PORT,
    // ── BLE ───────────────────────────────────────
    val macAddress: String = "",
    val macLabel: String = "",
    // ── Estado ────────────────────────────────────
    val enabled: Boolean = false
)
