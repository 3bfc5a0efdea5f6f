package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Le labo : le dossier `_System/_labo/` du NAS, où arrivent les retours (Feedback_…) et d'où
 * viennent les lots de l'appli (voir [AppUpdate]) et les messages pour un appareil
 * (`Message_<appareil>.txt` : 1re ligne l'id, puis le texte). Retient aussi quelques valeurs.
 */
object Labo {
    /** Dossier du labo, depuis la racine du partage. */
    val DIR = listOf("_System", "_labo")

    class Message(val id: String, val text: String)

    /** Message pour cet appareil, pas encore vu ; null = rien à montrer. */
    val message: MutableState<Message?> = mutableStateOf(null)

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("labo", Context.MODE_PRIVATE)

    fun str(ctx: Context, key: String): String = prefs(ctx).getString(key, "") ?: ""

    fun putStr(ctx: Context, key: String, value: String) = prefs(ctx).edit().putString(key, value).apply()

    /** Le message [id] a été montré : il ne revient plus. */
    fun markSeen(ctx: Context, id: String) = putStr(ctx, "msg_seen", id)

    private fun device(ctx: Context) = AppSettings(ctx).deviceName.ifEmpty { "principal" }

    /** Texte d'un fichier du labo ; null s'il n'y est pas. L'heure du NAS est notée pour [Expiry]. */
    internal fun text(s: AppSettings, auth: String, name: String): String? {
        val req = Request.Builder().url(TrashEngine.urlOfSegs(s, DIR + name))
            .header("Authorization", auth).get().build()
        return TrashEngine.client.newCall(req).execute().use { r ->
            r.headers.getDate("Date")?.let { Expiry.noteServer(it.time) }
            if (r.isSuccessful) r.body?.string() else null
        }
    }

    /** Le message pour cet appareil, s'il y en a un qui n'a pas encore été vu. */
    internal fun readMessage(ctx: Context, s: AppSettings, auth: String): Message? {
        val t = text(s, auth, "Message_${device(ctx)}.txt") ?: return null
        val id = t.substringBefore('\n').trim()
        val body = t.substringAfter('\n', "").trim()
        if (id.isEmpty() || body.isEmpty() || id == str(ctx, "msg_seen")) return null
        return Message(id, body)
    }

    /** Dépose un retour ([kind], texte, et le journal si [includeLog]) ; vrai s'il est arrivé. */
    suspend fun send(ctx: Context, kind: String, text: String, includeLog: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val s = AppSettings(ctx)
                val auth = TrashEngine.auth(s)
                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                val body = "[$kind] $text\n\n" +
                    if (includeLog) RunLog.rawForDays(ctx, 7) else RunLog.header(ctx)
                TrashEngine.mkcolSegs(s, auth, DIR)
                val name = "Feedback_${device(ctx)}_${stamp}_$kind.txt".replace(' ', '_')
                val code = TrashEngine.code(Request.Builder().url(TrashEngine.urlOfSegs(s, DIR + name))
                    .header("Authorization", auth)
                    .put(body.toRequestBody("text/plain; charset=utf-8".toMediaType())).build())
                code in 200..299
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }
}
