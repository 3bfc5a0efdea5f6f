/*
 * Captures a fixed list of settings keys from the private preferences file into a map, and can
 * later compare against that map or write it back. take reads every listed key. restore writes
 * each entry according to its runtime type and commits. It then pushes the restored values into
 * in-memory holders (trusted fingerprint, theme, log) and asks the sync scheduler to realign,
 * ignoring any exception it throws.
 */
package com.example.photosynthesis

import android.content.Context
import android.content.SharedPreferences

/**
 * Snapshot/Restore aller Einstellungen (ein Roh-Pass über die Settings-
 * SharedPreferences).
 */
object SettingsSnapshot {
    private fun p(c: Context) = c.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)

    /** Alle für den App-Lauf relevanten Settings-Schlüssel. */
    private val KEYS = listOf(
        "baseUrl", "addr2Host", "addr2Port", "addr2Https", "baseUrl2", "user", "password_enc", "password", "trustedCertSha256", "deviceName",
        "folders", "pregenThumbs", "thumbsLater", "wifiOnly", "allowTethering",
        "requireCharging", "requireBattery20", "videoPlayer", "autoRemoveRemote",
        "reduceByDefault", "reduceDefaultSince", "folderView", "showAllNas", "themeMode", "acceptPush",
        "quietMode", "quietFrom", "quietTo", "autoSync", "syncLevel", "lastSyncLevel", "chainCount", "vpnPackage",
        "reducedMaxSide", "autoDelayMinutes", "reducedVideoSide", "reducedQuality", "logLevel", "logLevelAt", "goneDelay24",
        "uiMode", "language", "memoriesPerMonth")

    /**
     * Keys missing from the file map to null, and a string set is copied so the snapshot holds its
     * own set.
     */
    fun take(context: Context): Map<String, Any?> {
        val all = p(context).all
        return KEYS.associateWith { all[it].let { v -> if (v is Set<*>) v.toSet() else v } }
    }

    fun changed(context: Context, snap: Map<String, Any?>): Boolean = take(context) != snap

    fun restore(context: Context, snap: Map<String, Any?>) {
        val e = p(context).edit()
        for ((k, v) in snap) when (v) {
            // A null entry, such as a key that was absent when the snapshot was taken, is removed
            // so the key is absent again.
            null -> e.remove(k)
            is Boolean -> e.putBoolean(k, v)
            is Int -> e.putInt(k, v)
            is Long -> e.putLong(k, v)
            is Float -> e.putFloat(k, v)
            is String -> e.putString(k, v)
            is Set<*> -> e.putStringSet(k, v.filterIsInstance<String>().toSet())
            else -> {}
        }
        e.commit() // synchron
        Http.setTrustedFingerprint(AppSettings(context).trustedCertSha256)
        ThemeState.mode = AppSettings(context).themeMode
        ThemeState.expert = AppSettings(context).uiGeek
        RunLog.refresh(context)
        // Hintergrund-Automatiken nach dem Zurücksetzen neu ausrichten
        try { SyncScheduler.update(context) } catch (_: Exception) {}
    }
}
