package com.wellatix.android

/**
 * Canal físico de impressão, identificado pela chave textual [key].
 * [Companion.fromKey] devolve NONE para chaves desconhecidas.
 */
enum class PrinterChannel(val key: String) {
    NONE(""),
    REDE("rede"),
    BLUETOOTH("bluetooth");

    companion object {
        /**
         * The match is exact and case-sensitive, so "Rede" or "REDE" yields NONE, as does any
         * unknown key.
         */
        fun fromKey(key: String?): PrinterChannel {
            return entries.firstOrNull { it.key == key } ?: NONE
        }
    }
}
