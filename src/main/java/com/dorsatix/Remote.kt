package com.dorsatix

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Pulls the catalog, rules, version and other data files from `data/` and
// caches them under filesDir/remote. A file is only rewritten when a fetched
// copy parses as JSON and differs from the cached one; failures are recorded
// in lastError / dataError instead of being thrown to the caller.
//
// popular.json is fetched from the stats server's /popular endpoint when
// config.json provides a statsUrl.
object Remote {

    private const val BASE =
        "https://raw.githubusercontent.com/example-user/faucet-app-releases/main/data/"
    // GitHub contents API, asked for the raw file body.
    private const val API =
        "https://api.github.com/repos/example-user/faucet-app-releases/contents/data/"
    // Cloudflare Worker mirror of /data/ — tried first, falling back to GitHub
    // on any failure.
    private const val WORKER = "https://faucet-stats.example/data/"

    private val FILES = listOf(
        "version.json", "config.json",
        "catalog.json", "ads.json", "rules.json", "stats.json"
    )
    private var lastSync = 0L
    var dataError = ""   // first non-version file that failed during the last sync
    var catalogSrc = ""  // "cloudflare" | "github" | "" - where last catalog came from
    var lastDataOk = 0L  // last time the catalog was fetched and parsed fine
    private fun fetch(url: String, raw: Boolean): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 7000; readTimeout = 10000
            setRequestProperty("Cache-Control", "no-cache")
            // only the GitHub contents API path asks for the raw file body
            if (raw) setRequestProperty("Accept", "application/vnd.github.raw")
        }
        try {
            if (conn.responseCode != 200) throw RuntimeException("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }
    // Tries the same file from each source in order:
    //   1. Cloudflare Worker (accepted only if it parses as JSON; skipped for popular.json)
    //   2. raw.githubusercontent.com
    //   3. api.github.com/contents
    var lastError = ""
    var checking = false
    private fun fetchFile(n: String): String {
        if (n != "popular.json") {
            try {
                val workerFile = fetch("$WORKER$n?t=${System.currentTimeMillis()}", raw = false)
                JSONObject(workerFile)
                if (n == "catalog.json") catalogSrc = "cloudflare"
                return workerFile
            } catch (_: Exception) {}
        }
        if (n == "catalog.json") catalogSrc = "github"
        try {
            return fetch("$BASE$n?t=${System.currentTimeMillis()}", raw = false)
        } catch (_: Exception) {}

        return fetch("${API}$n?ref=main", raw = true)
    }

    fun sync(ctx: Context, force: Boolean = false, onDone: (Boolean) -> Unit) {
        // Throttle: at most one sync every 30s unless forced.
        if (checking || (!force && System.currentTimeMillis() - lastSync < 30_000L)) {
            Handler(Looper.getMainLooper()).post { onDone(false) }
            return
        }
        lastSync = System.currentTimeMillis()
        checking = true
        lastError = ""
        dataError = ""
        val app = ctx.applicationContext
        Thread {
            var changed = false
            val dir = File(app.filesDir, "remote").apply { mkdirs() }
            for (n in FILES) {
                try {
                    val body = fetchFile(n); JSONObject(body) // validate it's real JSON
                    if (n == "catalog.json") lastDataOk = System.currentTimeMillis()
                    val f = File(dir, n)
                    if (!f.exists() || f.readText() != body) { f.writeText(body); changed = true }
                } catch (e: Exception) { if (n == "version.json") lastError = "update check failed (${e.message ?: "error"})" else if (dataError.isEmpty()) dataError = "$n: ${e.message ?: "error"}" }
                if (n == "version.json") Handler(Looper.getMainLooper()).post { onDone(false) }
            }
            try {
                val config = Data.readRemote(app, "config.json")
                val statsUrl = config?.optString("statsUrl") ?: ""
                if (statsUrl.startsWith("https://")) {
                    val body = fetch(statsUrl + "/popular", raw = false)
                    JSONObject(body)
                    val f = File(dir, "popular.json")
                    if (!f.exists() || f.readText() != body) { f.writeText(body); changed = true }
                }
            } catch (_: Exception) {}
            checking = false
            Handler(Looper.getMainLooper()).post { onDone(changed) }
        }.start()
    }
    /** Returns (versionName, apkUrl) if the remote version is newer than what's installed, else null. */
    fun newerApp(ctx: Context): Pair<String, String>? {
        val v = Data.readRemote(ctx, "version.json") ?: return null
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val cur = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        val url = v.optString("apkUrl")
        return if (v.optLong("versionCode") > cur && url.startsWith("https://"))
            v.optString("versionName") to url else null
    }

    /**
     * Fire-and-forget: tell the stats server the user claimed this faucet.
     * No UI feedback; failures are ignored.
     */
    fun reportClaim(ctx: Context, faucetId: String) {
        val app = ctx.applicationContext
        Thread {
            try {
                val config = Data.readRemote(app, "config.json")
                val statsUrl = config?.optString("statsUrl") ?: ""
                if (!statsUrl.startsWith("https://")) return@Thread
                val conn = (URL(statsUrl + "/claim").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 10000; readTimeout = 10000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                try {
                    conn.outputStream.use { it.write(JSONObject().put("id", faucetId).toString().toByteArray()) }
                    conn.responseCode // force the request to actually complete
                } finally { conn.disconnect() }
            } catch (_: Exception) {}
        }.start()
    }
}
