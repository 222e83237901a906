package com.wellatix.android

/**
 * Papel de uma impressora na loja. [key] é o nome que a página manda ("caixa" ou "cozinha") e o
 * prefixo das chaves salvas; [label] é o nome mostrado nas abas.
 */
enum class PrinterRole(val key: String, val label: String) {
    CAIXA("caixa", "Caixa"),
    COZINHA("cozinha", "Cozinha"),
}
