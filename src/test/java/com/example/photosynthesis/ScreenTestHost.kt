package com.example.photosynthesis

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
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
 * A WorkManager with this test's executors: SchedTestEnv.initWorkManager alone keeps the first
 * default instance of the JVM, so whether queued work runs would depend on the test order.
 */
fun freshWorkManager(context: Context, runWork: Boolean = true) {
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    SchedTestEnv.initWorkManager(context, runWork)
}
