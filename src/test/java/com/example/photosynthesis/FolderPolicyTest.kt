/*
 * Checks how folder rules in SentDb resolve for a path through FolderPolicy.effective. The most
 * specific enclosing folder's rule applies, a path under no ruled folder gets null, and the app's
 * managed root is excluded.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FolderPolicyTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun ruleOfAFolderReachesItsSubfoldersButNotTheManagedRoot() {
        val db = SentDb(context)
        db.setPolicy("DCIM/Camera", "NAS_REDUCE", 1280, 0L)
        db.setPolicy("DCIM", "LOCAL_ONLY", 0, 0L)
        val rules = db.allPolicies()
        // Both DCIM/Camera and DCIM enclose this path, and the deeper DCIM/Camera rule wins.
        assertEquals("NAS_REDUCE", FolderPolicy.effective(rules, "DCIM/Camera/Trip/")?.mode)
        assertEquals("LOCAL_ONLY", FolderPolicy.effective(rules, "DCIM/Screenshots/")?.mode)
        assertNull(FolderPolicy.effective(rules, "Pictures/Trip/"))
        // Received folders under the app's managed root never inherit this device's rules.
        assertNull(FolderPolicy.effective(rules, "DCIM/PhotoSynthesis/Other/DCIM/Camera/"))
    }
}
