package com.example.photosynthesis

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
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
