package com.example.photosynthesis

// Trie les paires par second élément, en ordre décroissant.
internal class PairSecondDescending : Comparator<Pair<*, String>> {
    /**
     * Comparing b to a reverses String order: "b" sorts before "a".
     */
    override fun compare(
        a: Pair<*, String>,
        b: Pair<*, String>
    ): Int = compareValues(b.second, a.second)
}
