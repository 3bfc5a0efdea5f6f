package com.example.photosynthesis

/**
 * Lote + correção de hotfix: o código de versão é `lote × 10` somado ao
 * deslocamento da letra de correção a partir de `'a'` (sem correção, 0).
 */
object LotInfo {
    /**
     * Lot 12 with correction 'B' gives 120 + 1 = 121; without correction, 120.
     */
    fun versionCodeFor(lot: Int, correction: Char? = null): Int =
        lot * 10 + (correction?.lowercaseChar()?.minus('a') ?: 0)

    /** lote `10` → `"lot 10"`. */
    fun versionNameFor(lot: Int): String = "lot $lot"
}
