package com.example.photosynthesis

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.StringRes
import java.util.Locale

/**
 * Localisation au niveau application : on mémorise la langue choisie dans les
 * préférences et on wrap le Context avant de charger les chaînes.
 *
 * Seules 4 langues sont proposées. En mode "auto", la langue du système est
 * utilisée si elle en fait partie, sinon l'anglais.
 */
object AppLocale {

    val SUPPORTED = setOf("fr", "en", "it", "es")

    fun saved(context: Context): String =
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
            .getString("language", "auto") ?: "auto"

    private fun autoLanguage(): String {
        // Resources.getSystem() reads the device configuration, not a wrapped one, so "auto"
        // follows the first system locale, or "en" when none is listed.
        val sys = Resources.getSystem().configuration.locales[0]?.language ?: "en"
        return if (sys in SUPPORTED) sys else "en"
    }

    /** Wrap le contexte pour que getString() / locale produisent la langue choisie. */
    fun wrap(base: Context): Context {
        val lang = when (val s = saved(base)) {
            "auto" -> autoLanguage()
            else -> s
        }
        // A saved code is used as-is; only the "auto" result is checked against SUPPORTED.
        val locale = Locale(lang)
        // This changes the JVM-wide default locale on every call, str() included.
        Locale.setDefault(locale)
        // Copy the base configuration so that only the locale changes.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    /** Code langue effectif après résolution auto. */
    fun effective(context: Context): String =
        when (val s = saved(context)) {
            "auto" -> autoLanguage()
            else -> s
        }

    /** True when the effective language is en, it or es. */
    fun isEnglish(context: Context): Boolean =
        effective(context) in setOf("en", "it", "es")

    /** Looks up a string resource in the user's effective language, regardless of
     *  the system locale. Use this instead of `context.getString(...)` anywhere
     *  the resulting text is shown inside the app (UI, SnackBars, notifications).
     *  `context.getString` follows the system locale, so a French phone shows
     *  French strings even when the user picked English in Settings. */
    fun str(context: Context, @StringRes resId: Int, vararg args: Any?): String =
        wrap(context).getString(resId, *args)
}
