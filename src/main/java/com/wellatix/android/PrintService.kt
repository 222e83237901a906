package com.wellatix.android

import androidx.compose.runtime.mutableStateOf

object PrintService {
    /**
     * Prints [roleConfigTest]'s test page with the given values. Success carries "Impressão OK!",
     * failure the reason roleConfigTest reported.
     */
    suspend fun checkPrinter(channel: PrinterChannel, ip: String, port: String, macAddress: String): Result<String> {
        val testResult = mutableStateOf<String?>(null)
        roleConfigTest(
            mutableStateOf(channel), mutableStateOf(ip), mutableStateOf(port), mutableStateOf(macAddress),
            mutableStateOf(true), testResult
        )
        val text = testResult.value.orEmpty()
        return if (text == "Impressão OK!") Result.success(text)
        else Result.failure(Exception(text.removePrefix("Falhou: ")))
    }
}
