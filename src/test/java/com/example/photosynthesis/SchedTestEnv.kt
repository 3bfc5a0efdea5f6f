package com.example.photosynthesis

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Test set-up shared by the tests: WorkManager, the NAS stand-in and its share, Wi-Fi, waiting. */
object SchedTestEnv {
    /** The stand-in's share folder on disk (stubs/nas.sh). */
    val share = File(System.getenv("PHOSY_NAS_ROOT") ?: "/tmp/phosy-nas", "photos")

    /**
     * A fresh WorkManager for this test's application; with [runWork] false, work stays queued.
     * The default instance is dropped too, or the JVM's first one (with an earlier test's
     * application and settings) would come back. Fixed pools, as a single-thread executor shuts
     * down once collected while an earlier test's WorkManager may still hand it work.
     */
    fun initWorkManager(ctx: Context, runWork: Boolean = true) {
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        val cfg = Configuration.Builder()
            .setExecutor(if (runWork) Executors.newFixedThreadPool(1) else Executor { })
            .setTaskExecutor(Executors.newFixedThreadPool(1))
            .build()
        WorkManager.initialize(ctx, cfg)
    }

    /** Points the app at the stand-in NAS (or, with [down], at a port where nothing answers). */
    fun pointAtNas(ctx: Context, down: Boolean = false) {
        val s = AppSettings(ctx)
        s.baseUrl = if (down) "http://127.0.0.1:1/photos/" else "http://127.0.0.1:18080/photos/"
        s.user = "phosy"
        s.password = "phosy-pass"
    }

    /** The active network is a Wi-Fi with internet, as sync conditions want it. */
    fun onWifi(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Starts a manual run through SyncScheduler and waits until it has finished. */
    fun runManual(ctx: Context): WorkInfo {
        SyncScheduler.startManual(ctx)
        var info: WorkInfo? = null
        waitFor("the manual run") {
            info = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(SyncScheduler.MANUAL).get().firstOrNull()
            info?.state?.isFinished == true
        }
        return info!!
    }

    /** Runs the main looper until [cond] holds (background work finishing), or fails after 60 s. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
