/*
 * Downloads an update APK, checks it, and installs it, with all state held in one shared object.
 * Both auto, which runs silently in the background, and prompt, which shows a dialog with a
 * progress bar, run the same two-attempt loop. The loop fetches the given URL first and, for raw
 * GitHub URLs, then tries the GitHub contents API for the same file. A file is installed only when
 * checkApk returns an empty message; the install runs through a PackageInstaller session that
 * reports back to InstallReceiver. The flags below stop a second dialog or download from starting,
 * and failures are saved with the running version for lastError.
 */
package com.dorsatix

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

object Updater {
    /**
     * Epoch millis until which busy() is true; set to now plus 180000 when a download starts and
     * zeroed on failure, but left set on success so nothing restarts while the installer runs.
     */
    private var busyUntil = 0L                 // watchdog: when a download truly stalled
    private var showing = false                // dialog visible right now
    private var autoTried = false              // background auto-download attempted
    /**
     * Cleared by the dialog's dismiss listener, so it only ever points at a dialog still on
     * screen.
     */
    private var current: AlertDialog? = null   // the dialog on screen (never leave one orphaned)
    private fun busy() = System.currentTimeMillis() < busyUntil

    /** Activity stopped: drop the dialog and let the prompt come back next time. */
    fun reset() {
        // Within the 180-second window the dialog and flags are kept, so the running thread's
        // later posts still update the same dialog.
        if (busy()) return
        // dismiss can throw once the activity's window is gone; the state is cleared either way.
        try { current?.dismiss() } catch (_: Exception) {}
        current = null; showing = false
    }

    /** True when the user tapped Skip for exactly this version. */
    fun skipped(ctx: Context, version: String): Boolean =
        ctx.getSharedPreferences("update", Context.MODE_PRIVATE).getString("skip", "") == version

    /**
     * Background auto-download (tried once, and only when install permission is already granted);
     * otherwise the prompt is shown. Files that fail verification are never installed.
     */
    fun auto(activity: Activity, version: String, url: String) {
        // Does nothing while a download runs or the dialog is up.
        if (busy() || showing) return
        // From the second call on, or on API 26+ before the user has allowed installs from this
        // app, this falls through to the dialog, whose Update button opens that setting.
        if (autoTried || (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls())) {
            return prompt(activity, version, url)  // needs a permission tap the first time
        }
        // autoTried is set before the thread starts, so even a failed background try sends every
        // later call to prompt.
        autoTried = true; busyUntil = System.currentTimeMillis() + 180_000
        Toast.makeText(activity, "Updating to $version…", Toast.LENGTH_LONG).show()
        Thread {
            try {
                val apk = File(activity.cacheDir, "update.apk")
                var bad = ""; var ok = false
                // Attempt 1 runs only when attempt 0 failed and apiUrl can map the URL; otherwise
                // the loop ends with attempt 0's message in bad.
                for (attempt in 0 until 2) {
                    try {
                        val api = if (attempt == 0) null else apiUrl(url)
                        if (attempt == 1 && api == null) break
                        download(api ?: url, apk, api != null) {}
                        bad = checkApk(activity, apk); ok = bad.isEmpty()
                    } catch (e: Exception) { bad = "download error: ${e.message}" }
                    if (ok) break
                }
                // Success leaves busyUntil set; failure clears it and stores the reason for
                // lastError.
                if (ok) install(activity, apk)
                else { busyUntil = 0; saveError(activity, bad) }
            } catch (_: Exception) { busyUntil = 0 }
        }.start()
    }

    /**
     * Shows the update dialog: Update downloads and installs the APK from inside the app,
     * Skip remembers the version.
     */
    fun prompt(activity: Activity, version: String, url: String) {
        if (showing || busy()) return
        showing = true
        // Worker-thread updates to the views are posted through this main-looper handler.
        val ui = Handler(Looper.getMainLooper())
        val msg = TextView(activity).apply { text = "Version $version is ready. Tap Update to download and install."; textSize = 15f }
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(56, 32, 56, 8); gravity = Gravity.CENTER_HORIZONTAL
            addView(msg); addView(bar)
        }
        // The buttons get null listeners here and real ones after show(), because the builder's
        // default handling dismisses the dialog on any tap, and getButton returns null before
        // show.
        val dlg = AlertDialog.Builder(activity)
            .setTitle("New version $version").setView(box)
            .setPositiveButton("Update", null)
            .setNegativeButton("Skip", null)
            .setCancelable(false)
            .create()
        // Clearing both fields lets a later prompt call show a new dialog.
        dlg.setOnDismissListener { showing = false; current = null }
        current = dlg
        dlg.show()
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
            // skipped compares this exact version string.
            activity.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("skip", version).apply()
            dlg.dismiss()
        }
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { btn ->
            if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
                Toast.makeText(activity, "Turn on \"Allow from this source\", then come back and tap Update", Toast.LENGTH_LONG).show()
                activity.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                return@setOnClickListener
            }
            // Both buttons are disabled so a second download cannot start while this one runs.
            busyUntil = System.currentTimeMillis() + 180_000
            btn.isEnabled = false
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
            bar.visibility = View.VISIBLE
            Thread {
                try {
                    val apk = File(activity.cacheDir, "update.apk")
                    // Source 1: the raw URL. Source 2: the GitHub contents API for the same file.
                    var bad = ""; var ok = false
                    for (attempt in 0 until 2) {
                        try {
                            val api = if (attempt == 0) null else apiUrl(url)
                            if (attempt == 1 && api == null) break
                            // download calls back only when the whole percentage changes, so there
                            // are at most 101 UI posts.
                            download(api ?: url, apk, api != null) { pct ->
                                ui.post { bar.progress = pct; msg.text = "Downloading... ${pct}%" }
                            }
                            bad = checkApk(activity, apk); ok = bad.isEmpty()
                        } catch (e: Exception) {
                            bad = "download error: ${e.message}"
                        }
                        if (ok) break
                    }
                    // On failure busy is cleared, the reason is saved and shown, and the buttons
                    // come back for a retry.
                    if (!ok) { busyUntil = 0; saveError(activity, bad)
                        ui.post { msg.text = "Update failed: $bad"; btn.isEnabled = true
                            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = true
                            bar.visibility = View.GONE }
                        return@Thread }
                    ui.post { msg.text = "Installing. Tap \"Install\" on the next screen." }
                    install(activity, apk)
                } catch (_: Exception) {
                    busyUntil = 0
                    ui.post { msg.text = "Download failed. Check your connection and tap Update again."
                        btn.isEnabled = true
                        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = true
                        bar.visibility = View.GONE }
                }
            }.start()
        }
    }

    // raw.githubusercontent.com/<o>/<r>/<branch>/<path> -> api.github.com/repos/<o>/<r>/contents/<path>?ref=<branch>
    private fun apiUrl(raw: String): String? {
        val m = Regex("^https://raw\\.githubusercontent\\.com/([^/]+)/([^/]+)/([^/]+)/([^?]+)").find(raw) ?: return null
        val (o, r, b, p) = m.destructured
        // The t parameter makes every request URL different.
        return "https://api.github.com/repos/$o/$r/contents/$p?ref=$b&t=${System.currentTimeMillis()}"
    }

    /**
     * Overwrites f with the response body and throws on any failure; connect times out after 15 s
     * and each read after 30 s.
     */
    private fun download(url: String, f: File, apiRaw: Boolean, onPct: (Int) -> Unit) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 30000
        // identity = no compression -> byte counts match the declared Content-Length
        c.setRequestProperty("Accept-Encoding", "identity")
        c.setRequestProperty("Cache-Control", "no-cache")
        // With this Accept value the GitHub API returns the file's raw bytes instead of JSON.
        if (apiRaw) c.setRequestProperty("Accept", "application/vnd.github.raw")
        try {
            // Any status but 200 throws, and the caller records it as "download error: HTTP
            // <code>".
            if (c.responseCode != 200) throw RuntimeException("HTTP ${c.responseCode}")
            // contentLength is -1 when the server sends no length; then no progress is reported
            // and the length check is skipped.
            val total = c.contentLength.toLong()
            var done = 0L; var last = -1
            c.inputStream.use { ins -> FileOutputStream(f).use { out ->
                val b = ByteArray(32768)
                while (true) { val n = ins.read(b); if (n < 0) break
                    out.write(b, 0, n); done += n
                    // Computed in Long, so 100*done cannot overflow. Example: 1250000 of 5000000
                    // bytes gives 25. minOf caps the value at 100 if more bytes arrive than were
                    // declared.
                    if (total > 0) { val pct = minOf((100 * done / total).toInt(), 100)
                        if (pct != last) { last = pct; onPct(pct) } } } } }
            // a declared length that doesn't match = incomplete transfer — never install it
            if (total > 0 && done != total) throw RuntimeException("incomplete download ($done of $total bytes)")
        } finally { c.disconnect() }
    }

    // Verify the file is a real APK of this app before installing.
    private fun checkApk(ctx: Context, f: File): String {
        // Opening the file as a zip is a quick first check that rejects HTML pages and cut-off
        // files.
        try { ZipFile(f).use { } } catch (_: Exception) {
            return "file is not a valid APK (${f.length()} bytes)" }
        val pm = ctx.packageManager
        // Picks the flag for the API level so both the archive lookup and this app's lookup return
        // signer data.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = pm.getPackageArchiveInfo(f.absolutePath, flags)
            ?: return "APK cannot be read (${f.length()} bytes)"
        // The package name must be this app's own or the one other fixed name.
        if (info.packageName != ctx.packageName && info.packageName != "com.claimloop")
            return "wrong package ${info.packageName}"
        // Only an archive signed with this app's own certificates is installed.
        fun signers(p: PackageInfo) = (if (Build.VERSION.SDK_INT >= 28) p.signingInfo?.apkContentsSigners
                                       else @Suppress("DEPRECATION") p.signatures)?.toSet()
        // On API 28+ the signers are apkContentsSigners, before that the signatures; they are
        // compared as sets, so order does not matter.
        val mine = signers(pm.getPackageInfo(ctx.packageName, flags))
        // Fails when this app's signer set is null or empty, or when the archive's set differs,
        // including when it is null.
        if (mine.isNullOrEmpty() || signers(info) != mine) return "APK is not signed by this app's key"
        // An empty string means the check passed; callers test isEmpty.
        return ""
    }

    // Errors are stored with the running version; lastError only reports one that belongs to
    // the version running now.
    fun saveError(ctx: Context, msg: String) {
        val v = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        ctx.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("err", msg).putString("errVer", v).apply()
    }
    fun lastError(ctx: Context): String {
        val p = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)
        val v = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        // Example: an error saved while 1.4 was running does not match once 1.5 is running, so ""
        // is returned and the old error disappears after an update.
        return if (p.getString("errVer", "") == v) p.getString("err", "") ?: "" else ""
    }

    private fun install(ctx: Context, apk: File) {
        val pi = ctx.packageManager.packageInstaller
        val p = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // On API 31+ this asks for no confirmation; the system can still show one, which is why
        // the dialog tells the user to tap Install.
        if (Build.VERSION.SDK_INT >= 31) p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val id = pi.createSession(p)
        pi.openSession(id).use { s ->
            apk.inputStream().use { ins -> s.openWrite("update", 0, apk.length()).use { out ->
                ins.copyTo(out); s.fsync(out) } }
            // An explicit intent to InstallReceiver in this package receives the session's status.
            val intent = Intent(ctx, InstallReceiver::class.java).setPackage(ctx.packageName)
            // On API 31+ the PendingIntent must be mutable so the installer can add its status
            // extras; using the session id as the request code keeps each session's PendingIntent
            // separate.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            s.commit(PendingIntent.getBroadcast(ctx, id, intent, flags).intentSender)
        }
    }
}
