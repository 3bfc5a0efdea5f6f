package com.example.photosynthesis

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

object SyncEngine {

    // ---- Uygulama içi güç özeti

    /**
     * Yedekleme işlerinin başlamadan önce gücü denetler; engel varsa insan okunur neden döner, yoksa null.
     */
    // Sonuç aynı `heavy` değeri için 10 sn boyunca süreç içinde önbellekte tutulur.
    private var guardAt = 0L
    private var guardHeavy = false
    private var guardResult: String? = null

    fun powerGuard(context: Context, settings: AppSettings, heavy: Boolean): String? {
        val now = System.currentTimeMillis()
        // A cached answer is reused for 10 s only if `heavy` matches; a call with the other
        // `heavy` value recomputes and replaces the cache.
        if (now - guardAt < 10_000L && guardHeavy == heavy) return guardResult
        // Registering with a null receiver just reads the sticky battery intent and registers
        // nothing.
        val i = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = i?.getIntExtra("level", -1) ?: -1
        val scale = i?.getIntExtra("scale", 100) ?: 100
        val plugged = (i?.getIntExtra("plugged", 0) ?: 0) != 0
        // Pil bilgisi okunamazsa yüzde 100 sayılır.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else 100
        // "temperature" onda bir °C cinsinden gelir.
        val tempC = (i?.getIntExtra("temperature", -1) ?: -1) / 10.0
        val thermal = try {
            // Any failure reading the thermal status counts as 0, which never blocks.
            context.getSystemService(PowerManager::class.java)?.currentThermalStatus ?: 0
        } catch (e: Exception) {
            0
        }
        // The threshold is 25% when `requireBattery20` is set and 15% otherwise. Both are
        // inclusive and apply only off the charger.
        val minPercent = if (settings.requireBattery20) 25 else 15
        // The first matching branch wins, so the low-battery reason hides the heat reasons. Heavy
        // jobs also need 50% off the charger and below 40 °C.
        val reason = when {
            !plugged && percent <= minPercent -> tr(context, R.string.eng_pg_battery, percent)
            tempC >= 43.0 -> tr(context, R.string.eng_pg_hot, "%.0f".format(tempC))
            thermal >= 3 -> tr(context, R.string.eng_pg_thermal)
            heavy && !plugged && percent < 50 -> tr(context, R.string.eng_pg_heavy_power, percent)
            heavy && tempC >= 40.0 -> tr(context, R.string.eng_pg_heavy_hot, "%.0f".format(tempC))
            else -> null
        }
        // A null result is cached too, so "no obstacle" also holds for 10 s.
        guardAt = now
        guardHeavy = heavy
        guardResult = reason
        return reason
    }

    // ---- Vinyet önceden üretim durumu
    // boolean değil String: saatli olay notu ("29.06 21:15 : 12 vinyet üretildi." gibi), aşağıda dolar.
    val pregenStatus = MutableStateFlow("")

    internal fun pregenNote(context: Context, text: String, warn: Boolean = false) {
        // `warn`: satırı uyarı seviyesinde loglar; aksi halde normal etiketle yazar.
        val tag = tr(context, R.string.eng_tag_vignettes)
        if (warn) RunLog.warn(context, tag, tr(context, R.string.eng_log_pregen, text))
        else RunLog.tag(context, tag, tr(context, R.string.eng_log_pregen, text))
        // A new formatter is made on each call because `SimpleDateFormat` isn't thread-safe.
        val ts = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date())
        val line = "$ts : $text"
        pregenStatus.value = line
        // Son durumu kalıcı tut ki canlı değer boşken de okunabilsin.
        context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
            .edit().putString("pregenLast", line).apply()
    }

    fun lastPregenStatus(context: Context): String {
        val live = pregenStatus.value
        // After a process restart the flow starts empty, so the saved line is used.
        if (live.isNotEmpty()) return live
        return context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
            .getString("pregenLast", "") ?: ""
    }

    // ---- Önceden üretilen vinyetin diskteki yeri
    internal fun pendingThumbDir(context: Context): File = File(context.filesDir, "thumbs_pending").apply { mkdirs() }

    /** @return (dosya adedi, toplam bekleyen bayt) */
    fun pendingThumbStats(context: Context): Pair<Int, Long> {
        // A directory that can't be listed counts as (0, 0).
        val files = pendingThumbDir(context).listFiles() ?: return 0 to 0L
        return files.size to files.sumOf { it.length() }
    }

    // Bekleyen vinyetler için üst sınır: 100 MB.
    fun pendingThumbCap(): Long = 100L * 1024L * 1024L

    fun pendingThumbFile(context: Context, mediaId: Long): File =
        File(pendingThumbDir(context), "$mediaId.jpg")

    // ---- Vinyet önceden üretim motoru
    // Şarjdayken ya da pil en az %50 iken üretime izin verir; pil bilgisi yoksa vermez.
    internal fun batteryOkForPregen(context: Context): Boolean {
        val i = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        val level = i.getIntExtra("level", -1)
        val scale = i.getIntExtra("scale", 100)
        val plugged = i.getIntExtra("plugged", 0) != 0
        // Unlike `powerGuard`, unreadable battery data counts as 0% here, so pregeneration is
        // refused.
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else 0
        return plugged || percent >= 50
    }

    suspend fun pregenerateThumbs(context: Context, onProgress: (String) -> Unit = {}): Int =
        withContext(Dispatchers.IO) {
            // Returns 0 without calling `onProgress` when the battery check fails or the directory
            // can't be listed.
            if (!batteryOkForPregen(context)) return@withContext 0
            val files = pendingThumbDir(context).listFiles() ?: return@withContext 0
            files.forEach { onProgress(it.name) }
            files.size
        }

    /**
     * Any code not listed here falls through to the generic refusal message.
     */
    fun explainCode(context: Context, code: Int): String = when (code) {
        401, 403 -> tr(context, R.string.eng_code_denied, code)
        413 -> tr(context, R.string.eng_code_413)
        423 -> tr(context, R.string.eng_code_423)
        507 -> tr(context, R.string.eng_code_507)
        404, 409 -> tr(context, R.string.eng_code_notfound, code)
        500, 502, 503 -> tr(context, R.string.eng_code_temp, code)
        else -> tr(context, R.string.eng_code_refused, code)
    }

}
