package com.example.photosynthesis

import android.content.Context
import android.net.Uri

import java.io.IOException

import javax.net.ssl.SSLException

import okhttp3.Credentials
import okhttp3.Request

/**
 * Проверка связи с WebDAV по тем данным, что введены на экране.
 * PROPFIND с Depth:0 к корню серверного пути: 200/207 = всё ок, 401 = пара логин/пароль неверна.
 *
 * Ветки:
 *  - не http(s) → не лезем в сеть;
 *  - [SSLException] → probe-коннектом читаем сертификат сервера:
 *      * прочитать не удалось → ok=false с текстом ошибки;
 *      * прочитали → ok=false + данные сертификата; текст зависит от того, задан ли
 *        уже [Http.trustedFingerprint] (сертификат сменился или просто неизвестен);
 *  - HTTP 200/207 → ok=true; 401/403/404/иное/ошибка → ok=false с соответствующим текстом.
 */
internal fun SyncEngine.testConnection(baseUrl: String, user: String, password: String, context: Context?): TestResult {
    val ctx = context ?: SyncEngine.appCtx
    val root = baseUrl.trim().trimEnd('/') + "/"
    if (!root.startsWith("http://") && !root.startsWith("https://")) {
        return TestResult(false, localized(ctx, R.string.eng_test_scheme))
    }
    return try {
        val cred = Credentials.basic(user, password)
        // OkHttp rejects a malformed URL here with IllegalArgumentException, which becomes the
        // bad-address result.
        val req = Request.Builder().url(root)
            .header("Authorization", cred)
            .header("Depth", "0")
            .method("PROPFIND", null)
            .build()
        SyncEngine.client.newCall(req).execute().use { resp ->
            when (resp.code) {
                200, 207 -> TestResult(true, localized(ctx, R.string.eng_test_ok))
                401 -> TestResult(false, localized(ctx, R.string.eng_test_401))
                403 -> TestResult(false, localized(ctx, R.string.eng_test_403))
                404 -> TestResult(false, localized(ctx, R.string.eng_test_404))
                else -> TestResult(false, localized(ctx, R.string.eng_test_other, resp.code))
            }
        }
    } catch (e: IllegalArgumentException) {
        TestResult(false, localized(ctx, R.string.eng_test_badaddr, e.message.toString()))
    } catch (e: SSLException) {
        // TLS не прошёл — пробуем прочитать сертификат сервера
        val uri = Uri.parse(root)
        // Uri.port is -1 when the URL names no port, so 443 is used then.
        val port = if (uri.port > 0) uri.port else 443
        // With no context or no host there is no probe, so the secure-failed text is returned.
        val probe = if (ctx != null) uri.host?.let { Http.probeCertificate(ctx, it, port) } else null
        val pinned = Http.trustedFingerprint.isNotEmpty()
        if (probe == null) {
            TestResult(false, localized(ctx, R.string.eng_test_secure_failed, e.message.toString()))
        } else {
            // сертификат здесь не принимается — только возвращаются его данные
            val msg = if (pinned) localized(ctx, R.string.eng_test_cert_changed)
                      else localized(ctx, R.string.eng_test_cert_unknown)
            TestResult(false, msg, probe.first, probe.second)
        }
    } catch (e: IOException) {
        // SSLException is an IOException, so this catch must stay after the SSL one or TLS
        // failures would land here.
        TestResult(false, localized(ctx, R.string.eng_test_unreachable, root, e.message.toString()))
    } catch (e: Exception) {
        TestResult(false, localized(ctx, R.string.eng_error_msg, e.message.toString()))
    }
}

// ctx может быть null — тогда пустая строка.
private fun localized(ctx: Context?, resId: Int, vararg args: Any): String =
    if (ctx != null) AppLocale.str(ctx, resId, *args) else ""
