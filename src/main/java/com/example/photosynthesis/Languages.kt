package com.example.photosynthesis

import android.app.Activity
import android.content.Context
import java.util.Locale

/** Langues proposées à l'écran (code → nom dans sa propre langue), d'après [AppLocale.SUPPORTED]. */
object Languages {

    val all: List<Pair<String, String>> = listOf("auto" to "Auto") +
        AppLocale.SUPPORTED.map { tag ->
            tag to Locale(tag).getDisplayLanguage(Locale(tag)).replaceFirstChar { it.titlecase(Locale(tag)) }
        }

    /** La langue est déjà enregistrée (réglage `language`) : on recrée l'activité pour que
     *  [AppLocale.wrap] l'applique ; l'étape du wizard est sauvegardée. */
    @Suppress("UNUSED_PARAMETER")
    fun apply(context: Context, tag: String) {
        (context as? Activity)?.recreate()
    }
}
