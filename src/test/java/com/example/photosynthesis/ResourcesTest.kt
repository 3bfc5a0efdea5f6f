/*
 * Checks that the string, array and plural resources resolve and format as the code expects. It
 * also scans the main Kotlin sources for every R.string name and requires each to have a text, and
 * it checks that the embedded version history loads and can be searched.
 */
package com.example.photosynthesis

import android.content.Context
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun idsOfRJavaResolveToTheirTexts() {
        // As WidgetState.shortState builds it: a suffix with a leading space inside another text.
        val suffix = AppLocale.str(context, R.string.ui_w_fail_many, 3)
        assertEquals("NAS away · 3 failures", AppLocale.str(context, R.string.ui_w_nas_down, suffix))
        // As CheckOnNas formats it, and one of the ids added to R.java.
        assertEquals("Size differs: 10 bytes on the NAS, 20 on the phone.",
            AppLocale.str(context, R.string.eng_chk_diff, 10L, 20L))
        assertEquals("Clear", context.getString(R.string.faq_clear))
        for (id in listOf(R.array.ph_quips_happy, R.array.ph_quips_error, R.array.ph_quips_wait,
                R.array.ph_quips_work, R.array.ph_quips_paused, R.array.ph_quips_sleep))
            assertTrue(context.resources.getStringArray(id).isNotEmpty())
        assertEquals("Last 1 day", context.resources.getQuantityString(R.plurals.anon_days, 1, 1))
        assertEquals("Last 7 days", context.resources.getQuantityString(R.plurals.anon_days, 7, 7))
    }

    @Test
    fun everyStringIdTheCodeUsesHasAText() {
        // The path is relative to the directory the tests run in. The regex finds only names
        // written out as R.string.name, so an id reached any other way is not checked.
        val used = File("src/main/java").walk().filter { it.name.endsWith(".kt") }
            .flatMap { Regex("""R\.string\.(\w+)""").findAll(it.readText()).map { m -> m.groupValues[1] } }
            .toSortedSet()
        val missing = used.filter { name ->
            val id = try { R.string::class.java.getField(name).getInt(null) } catch (e: NoSuchFieldException) { 0 }
            // A name is missing if it has no id, or if its id resolves to no text in the test's
            // configuration.
            id == 0 || try { context.getString(id); false } catch (e: Resources.NotFoundException) { true }
        }
        // Comparing against an empty list puts the missing names in the failure message.
        assertEquals(emptyList<String>(), missing)
    }

    @Test
    fun versionsParseTheEmbeddedHistory() {
        val all = Versions.load(context)
        // The first entry must be the current build's lot, so the history lists the newest lot
        // first.
        assertEquals(BuildInfo.LOT, all.first().lot)
        assertEquals("18.11.2026", Versions.shortDate(all.first().date))
        assertTrue(all.first().text.startsWith("Gallery"))
        // Accents and case are ignored, and every word must appear.
        assertEquals(listOf("1"), Versions.find(all, "Vidéos WEBDAV").map { it.lot })
    }
}
