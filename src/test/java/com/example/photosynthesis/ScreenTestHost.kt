package com.example.photosynthesis

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() hosts the screen in androidx's ComponentActivity, which the app's manifest
 * does not declare: this declares it to Robolectric before the rule starts the activity.
 */
fun hostedBy(compose: ComposeContentTestRule): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context: Context = ApplicationProvider.getApplicationContext()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

/**
 * Waits for [done] (a file, the database or a setting) while a screen is open: the screen goes idle
 * between polls, as in a wait that reads the screen, so the work it hands to the main looper goes on.
 */
fun ComposeTestRule.waitIdleUntil(timeoutMillis: Long, done: () -> Boolean) =
    waitUntil(timeoutMillis) { waitForIdle(); done() }
