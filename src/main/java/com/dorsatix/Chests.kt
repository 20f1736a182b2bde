package com.dorsatix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

// Client for the chest game server. Process-wide singleton: the server clock
// offset, cached state and user id are shared by every caller.
object Chests {
    // Invoked on the UI thread after a counted task (once the state is
    // refreshed) and after a chest is opened, so visible UI can update.
    @Volatile var onChange: (() -> Unit)? = null
    @Volatile var last: JSONObject? = null
    @Volatile var skew: Long = 0
    internal val ui = Handler(Looper.getMainLooper())
    val ROMAN = listOf("", "I", "II", "III", "IV", "V")

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("chests", Context.MODE_PRIVATE)

    private fun hmac(key: String, msg: String): String {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return m.doFinal(msg.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun base(ctx: Context): String? {
        val u = Data.readRemote(ctx, "config.json")?.optString("statsUrl") ?: ""
        // Only an https base is accepted. Otherwise post() fails and returns null.
        return if (u.startsWith("https://")) u else null
    }

    private fun post(ctx: Context, path: String, body: JSONObject): JSONObject? {
        return try {
            val base = base(ctx) ?: error("no url")
            val c = URL(base + path).openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.connectTimeout = 8000; c.readTimeout = 12000
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            // Error bodies are parsed too, so server error JSON reaches callers. Any exception,
            // including a missing body, gives null.
            val s = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                .bufferedReader().use { it.readText() }
            JSONObject(s)
        } catch (e: Exception) { null }
    }

    /**
     * Synchronized so that threads started together register only once and share one uid/key.
     */
    @Synchronized
    private fun ensureUser(ctx: Context): Pair<String, String>? {
        val pr = prefs(ctx)
        val uid = pr.getString("uid", null); val key = pr.getString("key", null)
        if (uid != null && key != null) return uid to key
        // Registration sends an empty body. If either field is missing, nothing is stored and the
        // call fails with null.
        val r = post(ctx, "/g/reg", JSONObject()) ?: return null
        val u = r.optString("uid"); val k = r.optString("key")
        if (u.isEmpty() || k.isEmpty()) return null
        pr.edit().putString("uid", u).putString("key", k).apply()
        return u to k
    }

    private fun signed(ctx: Context, path: String, parts: List<String>,
                       extra: Map<String, Any> = emptyMap()): JSONObject? {
        val (uid, key) = ensureUser(ctx) ?: return null
        val ts = System.currentTimeMillis()
        // The signed string is the path without "/g/", the uid, each part in order, then the
        // timestamp, joined by "|". For done("t1") at ts 1700 this gives "done|<uid>|t1|1700".
        // Changing the order or the parts breaks the signature check.
        val msg = (listOf(path.removePrefix("/g/"), uid) + parts + ts).joinToString("|")
        val b = JSONObject().put("uid", uid).put("ts", ts).put("sig", hmac(key, msg))
        extra.forEach { (k, v) -> b.put(k, v) }
        return post(ctx, path, b)
    }

    // Network off the UI thread, callback back on it.
    private fun call(ctx: Context, path: String, parts: List<String>,
                     extra: Map<String, Any>, cb: (JSONObject?) -> Unit) {
        // The application context keeps the worker thread from holding an Activity.
        val app = ctx.applicationContext
        Thread {
            val r = signed(app, path, parts, extra)
            // The skew is server time minus local time. If the server says 1000050 and the local
            // clock reads 1000000, the skew is 50, and serverNow() adds it back.
            if (r != null && r.has("now")) skew = r.optLong("now") - System.currentTimeMillis()
            // Only successful state replies replace the cache, so an error reply never overwrites
            // good state.
            if (path == "/g/state" && r != null && !r.has("error")) {
                last = r; prefs(app).edit().putString("last", r.toString()).putLong("skew", skew).apply()
            }
            ui.post {
                cb(r)
                // A counted task refreshes the state before notifying.
                when {
                    // For a counted task, onChange runs only after the follow-up state call has
                    // finished.
                    path == "/g/done" && r?.optBoolean("counted") == true -> state(app) { onChange?.invoke() }
                    // A chest was opened: notify right away.
                    path == "/g/open" -> onChange?.invoke()
                }
            }
        }.start()
    }

    fun serverNow() = System.currentTimeMillis() + skew
    fun saved(ctx: Context): JSONObject? {
        // Memory is checked first, then the persisted copy, which also restores the skew saved
        // with it.
        last?.let { return it }
        val pr = prefs(ctx)
        return try { pr.getString("last", null)?.let { JSONObject(it) }?.also { last = it; skew = pr.getLong("skew", 0) } }
        catch (e: Exception) { null }
    }

    fun state(ctx: Context, cb: (JSONObject?) -> Unit) = call(ctx, "/g/state", emptyList(), emptyMap(), cb)
    fun task(ctx: Context, cb: (JSONObject?) -> Unit) = call(ctx, "/g/task", emptyList(), emptyMap(), cb)
    fun done(ctx: Context, tid: String, cb: (JSONObject?) -> Unit) =
        call(ctx, "/g/done", listOf(tid), mapOf("tid" to tid), cb)

    // Retry done when the server pushes back: 'too_fast' waits the stated
    // time and tries again; a network failure retries a couple of times.
    // Bounded so it can never spin.
    fun doneRetry(ctx: Context, tid: String, tries: Int = 0, cb: (JSONObject?) -> Unit) {
        done(ctx, tid) { r ->
            val wait = r?.optLong("wait", 0) ?: 0
            when {
                r != null && r.optString("reason") == "too_fast" && tries < 4 ->
                    ui.postDelayed({ doneRetry(ctx, tid, tries + 1, cb) }, wait.coerceIn(500, 15000) + 300)
                r == null && tries < 3 ->
                    ui.postDelayed({ doneRetry(ctx, tid, tries + 1, cb) }, 2000)
                else -> cb(r)
            }
        }
    }
    fun cap(ctx: Context, tid: String, cb: (JSONObject?) -> Unit) =
        call(ctx, "/g/cap", listOf(tid), mapOf("tid" to tid), cb)
    fun skip(ctx: Context, tid: String, ans: String, issued: Long, tok: String, cb: (JSONObject?) -> Unit) =
        call(ctx, "/g/skip", listOf(tid, ans, issued.toString(), tok),
            mapOf("tid" to tid, "ans" to ans, "issued" to issued, "tok" to tok), cb)
    fun blocked(ctx: Context, tid: String, cb: (JSONObject?) -> Unit) =
        call(ctx, "/g/block", listOf(tid), mapOf("tid" to tid), cb)

    // Open a chest: get an opening token (issued time + token) first, then call open().
    fun ostart(ctx: Context, cb: (Pair<Long, String>?) -> Unit) =
        call(ctx, "/g/ostart", emptyList(), emptyMap()) { r ->
            cb(if (r != null && r.has("tok")) r.getLong("issued") to r.getString("tok") else null)
        }
    fun open(ctx: Context, issued: Long, tok: String, cb: (JSONObject?) -> Unit) =
        call(ctx, "/g/open", listOf(issued.toString(), tok), mapOf("issued" to issued, "tok" to tok), cb)

    // Character portraits: cached per form, encrypted on disk with an
    // AndroidKeyStore AES-GCM key, re-fetched when forced or when the
    // stored version differs from the given one.
    private fun imgFile(ctx: Context, form: Int) = java.io.File(ctx.filesDir, "char_$form.bin")
    private fun aesKey(): javax.crypto.SecretKey {
        // The key is created once under "charkey" and reused afterwards.
        val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey("charkey", null) as? javax.crypto.SecretKey)?.let { return it }
        val kg = javax.crypto.KeyGenerator.getInstance(
            android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        kg.init(android.security.keystore.KeyGenParameterSpec.Builder("charkey",
            android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
            android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE).build())
        return kg.generateKey()
    }
    internal fun saveImage(ctx: Context, form: Int, bytes: ByteArray) {
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, aesKey())
        imgFile(ctx, form).writeBytes(c.iv + c.doFinal(bytes))
    }
    fun cachedImage(ctx: Context, form: Int): Bitmap? {
        val f = imgFile(ctx, form)
        if (!f.exists()) return null
        return try {
            val all = f.readBytes()
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            // The file layout is a 12-byte IV followed by ciphertext with a 128-bit tag, matching
            // saveImage, which prepends c.iv.
            c.init(javax.crypto.Cipher.DECRYPT_MODE, aesKey(), GCMParameterSpec(128, all.copyOfRange(0, 12)))
            val raw = c.doFinal(all, 12, all.size - 12)
            BitmapFactory.decodeByteArray(raw, 0, raw.size)
        } catch (e: Exception) { f.delete(); null }
    }
    // Unless forced, serve the cached file when no version is given or the
    // stored version matches; otherwise fetch it again.
    fun image(ctx: Context, form: Int, ver: String?, force: Boolean = false, cb: (Bitmap?) -> Unit) {
        val pr = prefs(ctx); val key = "imgv_$form"
        if (!force && (ver == null || pr.getString(key, null) == ver)) {
            cachedImage(ctx, form)?.let { cb(it); return }
        }
        // The old file is removed first, so a failed fetch yields null rather than a stale
        // portrait.
        imgFile(ctx, form).delete()
        call(ctx, "/g/img", listOf(form.toString()), mapOf("form" to form)) { r ->
            val d = r?.optString("data") ?: ""
            if (d.isEmpty()) { cb(null); return@call }
            try {
                saveImage(ctx, form, android.util.Base64.decode(d, android.util.Base64.DEFAULT))
                // The version is stored only after the image was saved. A missing "ver" is stored
                // as empty.
                pr.edit().putString(key, r?.optString("ver") ?: "").apply()
                // Drop legacy .webp portrait files.
                ctx.filesDir.listFiles()
                    ?.filter { it.name.startsWith("char_") && it.name.endsWith(".webp") }
                    ?.forEach { it.delete() }
            } catch (e: Exception) {}
            cb(cachedImage(ctx, form)) // null if the file cannot be decrypted
        }
    }

    fun shortId(ctx: Context): String =
        (prefs(ctx).getString("uid", "") ?: "").take(6).uppercase()

    // The pending entry of a state: 'ms' if present, else 'up' tagged with
    // kind "up"; null if neither.
    fun pending(s: JSONObject?): JSONObject? =
        s?.optJSONObject("ms")
            ?: s?.optJSONObject("up")?.also { it.put("kind", "up") }

    // URL of the /g/ts endpoint, or null when no server URL is configured.
    fun tsUrl(ctx: Context): String? = base(ctx)?.let { "$it/g/ts" }

    fun email(ctx: Context) = prefs(ctx).getString("email", "") ?: ""
    fun setEmail(ctx: Context, e: String) { prefs(ctx).edit().putString("email", e).apply() }
    fun pay(ctx: Context, email: String, cf: String, cb: (JSONObject?) -> Unit) =
        call(ctx, "/g/pay", emptyList(), mapOf("email" to email, "cf" to cf), cb)

    /**
     * Units are hundred-millionths: 123456789 becomes "1.23456789".
     */
    fun fmt(units: Long) = "%d.%08d".format(units / 100_000_000, units % 100_000_000)
    fun mmss(ms: Long): String {
        // Rounds up to whole seconds, so 1001 ms shows "0:02". Negative values show "0:00".
        val s = maxOf(0L, (ms + 999) / 1000)
        return "%d:%02d".format(s / 60, s % 60)
    }
}
