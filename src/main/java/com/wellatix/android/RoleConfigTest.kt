/*
 * Sends a fixed test page over the chosen printer channel off the main thread, then clears the
 * testing flag and stores a status text for display.
 */
package com.wellatix.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imprime uma página de teste pelo canal escolhido e grava o resultado para a UI mostrar. */
suspend fun roleConfigTest(
    channel: MutableState<PrinterChannel>,
    ip: MutableState<String>,
    port: MutableState<String>,
    macAddress: MutableState<String>,
    testing: MutableState<Boolean>,
    testResult: MutableState<String?>
) {
    val result = withContext(Dispatchers.IO) {
        // Encoded as ISO-8859-1, one byte per character.
        val bytes = "Teste de impressao - Exemplo (config)\n\n\n\n".toByteArray(Charsets.ISO_8859_1)
        when (channel.value) {
            PrinterChannel.BLUETOOTH -> PrintTransport.sendBluetooth(macAddress.value, bytes)
            // A blank or non-numeric port falls back to DEFAULT_PORT.
            PrinterChannel.REDE ->
                PrintTransport.sendNetwork(ip.value.trim(), port.value.toIntOrNull() ?: PrintTransport.DEFAULT_PORT, bytes)
            // With no channel chosen, nothing is sent and a failure is reported.
            PrinterChannel.NONE -> PrintTransport.SendResult(false, "not-configured")
        }
    }
    testing.value = false
    // Failure text prefers kind, then message, then a generic fallback.
    testResult.value =
        if (result.ok) "Impressão OK!"
        else "Falhou: ${result.kind ?: result.message ?: "erro desconhecido"}"
}
