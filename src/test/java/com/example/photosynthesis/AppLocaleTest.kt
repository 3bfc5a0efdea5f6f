/*
 * Checks that the language stored in the settings preferences decides AppLocale's effective
 * language, the wrapped context's locale and the isEnglish result, and that AppLocale.str resolves
 * app strings.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppLocaleTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * commit writes synchronously, so the value is stored before the next AppLocale call reads it.
     */
    private fun setLanguage(lang: String) =
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
            .edit().putString("language", lang).commit()

    @Test
    fun chosenLanguageDecidesTheLocaleAndTheTexts() {
        setLanguage("it")
        assertEquals("it", AppLocale.effective(context))
        // isEnglish is true for "it" but false for "fr" below, so it is not a plain comparison
        // with "en".
        assertTrue(AppLocale.isEnglish(context))
        assertEquals("it", AppLocale.wrap(context).resources.configuration.locales[0].language)
        setLanguage("fr")
        assertFalse(AppLocale.isEnglish(context))
        assertEquals("Photosynthesis", AppLocale.str(context, R.string.app_name))
    }
}
