/*
 * Checks that values written through one AppSettings instance reach AppLocale, Http and fresh
 * AppSettings instances. It also checks that SettingsSnapshot detects a change and restores both
 * the stored settings and ThemeState's expert flag.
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
class AppSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsWrittenByOneCallerAreReadByAnother() {
        // The wizard's language choice is the one AppLocale applies.
        AppSettings(context).language = "es"
        assertEquals("es", AppLocale.effective(context))
        // The pinned certificate reaches Http as soon as it is stored.
        AppSettings(context).trustedCertSha256 = "ab12cd34"
        assertEquals("ab12cd34", Http.trustedFingerprint)
    }

    @Test
    fun undoRestoresExpertModeAndLanguage() {
        val s = AppSettings(context)
        s.uiGeek = false
        s.language = "fr"
        // Known values are set before the snapshot, so the restore target does not depend on state
        // left by other tests.
        val snap = SettingsSnapshot.take(context)
        s.uiGeek = true
        s.language = "it"
        assertTrue(SettingsSnapshot.changed(context, snap))
        SettingsSnapshot.restore(context, snap)
        assertFalse(AppSettings(context).uiGeek)
        // Restoring must also update the in-memory ThemeState flag, not only the stored setting.
        assertFalse(ThemeState.expert)
        assertEquals("fr", AppLocale.effective(context))
    }
}
