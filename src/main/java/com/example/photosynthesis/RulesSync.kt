package com.example.photosynthesis

import android.content.Context
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object RulesSync {

    private val STANDARD_ROOTS = setOf("DCIM", "Pictures", "Movies", "Camera")

    private fun sharePrefix(s: AppSettings): String =
        if (s.deviceName.isEmpty()) "_main/" else "${s.deviceName}/"

    private fun fileName(s: AppSettings): String =
        "${s.deviceName.ifEmpty { "principal" }}.json"

    /** Publica en la nube este dispositivo: reglas activas + retiradas. Solo escribe si el
     *  contenido cambió desde la última vez o si su archivo ya no está en la nube. */
    suspend fun publish(context: Context) {
        val s = AppSettings(context)
        // Reconstruir las reglas PROPIAS desde la nube antes de publicar, para no pisar el
        // archivo propio con un catálogo vacío tras una reinstalación.
        ReinstallGuard.restoreOwnRules(context, fileName(s))
        val policies = SentDb(context).allPolicies()
        val rulesArr = JSONArray()
        policies.values.forEach {
            rulesArr.put(
                JSONObject()
                    .put("folder", it.folder).put("mode", it.mode)
                    .put("maxSide", it.maxSide).put("push", it.push)
                    .put("since", it.since).put("targets", it.targets)
            )
        }
        val selfPrefix = if (s.deviceName.isEmpty()) "" else "${s.deviceName}/"
        val withdrawnArr = JSONArray()
        SentDb(context).allWithdrawals().forEach { (folder, w) ->
            withdrawnArr.put(JSONObject().put("folder", folder).put("mode", w.first).put("", w.second))
        }
        val text = JSONObject()
            .put("device", s.deviceName)
            .put("prefix", selfPrefix)
            .put("user", TrashEngine.userDir(s))
            .put("sharePrefix", sharePrefix(s))
            .put("rules", rulesArr)
            .put("withdrawn", withdrawnArr).toString()
        val prefs = context.getSharedPreferences("photosynthesis_settings", Context.MODE_PRIVATE)
        // Contenido ya publicado y su archivo sigue en la nube → nada que escribir. Si la nube
        // perdió el archivo, el cache local miente: verificar existencia.
        if (prefs.getString("rulesPublished", null) == text) {
            val stillThere = try {
                TrashEngine.listFiles(context, "_rules").contains(fileName(s))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            if (stillThere) return
        }
        if (TrashEngine.putText(context, "_rules", fileName(s), text) == null) {
            prefs.edit().putString("rulesPublished", text).apply()
        }
    }

    /** Ruta de `leaf` relativa a los prefijos de `r`, o null si no cae bajo ninguno. */
    private fun relUnder(r: Remote, leaf: String): String? = when {
        r.prefix.isNotEmpty() && leaf.startsWith(r.prefix) -> leaf.removePrefix(r.prefix)
        r.sharePrefix.isNotEmpty() && leaf.startsWith(r.sharePrefix) -> leaf.removePrefix(r.sharePrefix)
        r.prefix.isEmpty() && leaf.substringBefore('/') in STANDARD_ROOTS -> leaf
        else -> null
    }

    /** Nombre de este dispositivo para la UI: el nombre real, o "principal" si no tiene. */
    fun myName(context: Context): String =
        AppSettings(context).deviceName.ifEmpty { "principal" }

    /** Dispositivos conocidos SIN tocar la red: caché de la última lectura de la nube + los
     *  destinos definidos en reglas locales. */
    fun cachedDevices(context: Context): List<String> {
        val s = AppSettings(context)
        val mine = fileName(s).removeSuffix(".json")
        val cached = s.knownDevicesCache.split("\n").filter { it.isNotBlank() }
        val fromRules = try {
            SentDb(context).allPolicies().values
                .flatMap { it.targets.split(',') }
                .filter { it.isNotBlank() && it != "*" }
        } catch (e: Exception) {
            emptyList()
        }
        return (cached + fromRules).filter { it != mine }.distinct().sorted()
    }

    /** Dispositivos que publicaron reglas en la nube, sin el propio. Si no hay ninguno,
     *  devuelve los guardados en caché. */
    suspend fun knownDevices(context: Context): List<String> {
        val s = AppSettings(context)
        // Excluir el propio con el nombre REAL de su archivo (.json).
        val selfFile = fileName(s)
        val names = TrashEngine.listFiles(context, "_rules")
            .filter { it.endsWith(".json") && it != selfFile }
            .map { it.removeSuffix(".json") }
            .sorted()
        // Con resultados se actualiza el caché; sin ellos se responde con lo que haya en caché.
        if (names.isNotEmpty()) s.knownDevicesCache = names.joinToString("\n")
        else return s.knownDevicesCache.split("\n")
            .filter { it.isNotBlank() && it != selfFile.removeSuffix(".json") }
        return names
    }

}
