package com.example.photosynthesis

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.Normalizer

/**
 * FAQ : thèmes pliables, bouton retour et barre de RECHERCHE.
 * En anglais on affiche les équivalents FAQ_EN / FAQ_CATEGORIES_EN (même logique).
 */

// Normalisation pour la recherche (minuscules, sans accents)
private fun faqNorm(s: String): String = s.lowercase()
    .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
    .replace(Regex("\\p{M}+"), "")

@Composable
fun FaqScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val en = AppLocale.isEnglish(context)
    val faqAll = if (en) FAQ_EN else FAQ
    val faqCats = if (en) FAQ_CATEGORIES_EN else FAQ_CATEGORIES
    val privacyNote = if (en) PRIVACY_NOTE_EN else PRIVACY_NOTE
    // État : catégories pliées par défaut, aucune question ouverte au départ.
    val query = remember { mutableStateOf("") }
    val openCats = remember { mutableStateOf(setOf<String>()) }        // thèmes ouverts
    val openQs = remember { mutableStateOf(setOf<String>()) }          // questions OUVERTES (ensemble)

    // The query gets the same normalization as the searched text, so "Eleve" matches "élève". Runs
    // of spaces leave blank pieces, which are dropped here, and a blank query filters nothing.
    val words = faqNorm(query.value).split(' ').filter { it.isNotBlank() }
    val searching = words.isNotEmpty()
    val shown =
        if (words.isEmpty()) faqAll else faqAll.filter { faq ->
            val hay = faqNorm(faq.question + " " + faq.answer)
            // Every word must appear as a substring somewhere in the question or the answer, in
            // any order.
            words.all { hay.contains(it) }
        }

    // safeDrawingPadding : la barre haute ne passe jamais sous la caméra.
    LazyColumn(modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(horizontal = 16.dp, vertical = 8.dp)) {
        item { introItem(searching, shown, context, onBack, query) }
        // Les thèmes : en-tête pliable (cliquable) + questions si le thème est ouvert
        for (cat in faqCats) {
            // Display order follows the category list. A question whose category is not in that
            // list is never shown, and a theme with no match gets no header.
            val inCat = shown.filter { it.category == cat }
            if (inCat.isNotEmpty()) {
                // While searching, matching themes are forced open without touching openCats, so
                // the user's folding comes back once the query is cleared.
                val catOpen = searching || cat in openCats.value
                item(key = "cat_$cat") {
                    categoryHeader(
                        searching, cat, openCats, inCat, catOpen
                    )
                }
                if (catOpen) {
                    for (faq in inCat) {
                        val qOpen = faq.question in openQs.value
                        // Question text is the key here and in openQs, so it must be unique. The
                        // prefixes keep it apart from category keys.
                        item(key = "q_${faq.question}") {
                            questionItem(qOpen, faq, openQs)
                        }
                    }
                }
            }
        }
        item(key = "privacy_note") { privacyNoteItem(context, privacyNote) }
    }
}
