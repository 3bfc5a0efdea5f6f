/*
 * Checks the FAQ screen's search and answer view in English. A query must select the question
 * about sizes and hide the others, expanding it must show its answer and diagram labels, and a
 * query with no match must show the empty-result text.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FaqTest {
    private val rule = createComposeRule()
    @get:Rule val host = hostedBy(rule)
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * substring = true counts nodes that contain the text anywhere, not only exact matches.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    @Test
    fun searchFindsTheQuestionAndItsAnswerShowsTheAppsDiagram() {
        // commit() writes synchronously, so English is already chosen before the screen first
        // reads the setting.
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE).edit().putString("language", "en").commit()
        // single() also asserts that exactly one English entry carries the SIZES diagram.
        val sizes = FAQ_EN.single { it.diagram == FaqDiagram.SIZES }
        rule.setContent { FaqScreen(onBack = {}) }
        val search = rule.onNodeWithText(context.getString(R.string.faq_search))
        // Accents and case are ignored; every word must match.
        search.performTextInput("DIFFÉRENT sizes")
        // Upper case and an accented letter still find the sizes question, and each of the two
        // words must occur in it.
        assertEquals(1, count(sizes.question))
        assertEquals(0, count("orphan thumbnails"))

        rule.onNodeWithText(sizes.question).performClick()
        rule.onNodeWithText(sizes.answer).assertExists()
        // Each label of the sizes diagram must be on screen once the answer is open.
        for (id in listOf(R.string.faq_d_original, R.string.faq_d_reduced, R.string.faq_d_thumb, R.string.faq_d_thumb_d))
            rule.onNodeWithText(context.getString(id)).assertExists()

        search.performTextReplacement("zzqx")
        rule.onNodeWithText(context.getString(R.string.faq_no_match)).assertExists()
        assertTrue(count(sizes.question) == 0)
    }
}
