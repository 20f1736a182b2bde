package com.dorsatix

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The stand-in server (stubs/Server.java), started once for the JVM, and its /admin/ calls. */
object Stub {
    fun start() {
        val end = System.currentTimeMillis() + 60_000
        var p: Process? = null
        while (true) {
            try { Socket("127.0.0.1", 443).close(); return } catch (e: Exception) { }
            if (p == null) {
                p = ProcessBuilder("java", "-cp", System.getProperty("stub.classpath"), "stubs/Server.java")
                    .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
                val started = p
                Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
            }
            check(System.currentTimeMillis() < end && p!!.isAlive) { "stub server did not start: " + File("target/stub.log").readText() }
            Thread.sleep(200)
        }
    }

    fun admin(what: String, body: String = ""): JSONObject {
        val c = URL("https://faucet-stats.example/admin/$what").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    fun get(url: String) = URL(url).openStream().bufferedReader().use { it.readText() }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** The files that Remote.sync caches, as the data host serves them. */
    val dataFiles = listOf("version.json", "config.json", "catalog.json", "ads.json", "rules.json", "stats.json")

    /** A version.json that offers no update, for runs where the update dialog would be in the way. */
    val notNewer = """{"versionCode": 594, "versionName": "0.5.94", "apkUrl": "https://raw.githubusercontent.com/x/y/main/apk/dorsatix.apk"}"""

    @Before
    fun freshStart() {
        Stub.start()
        Stub.admin("reset")
        stubs.AndroidKeyStore.install()
        // The installed app is the build that stubs/prepare.sh signed with the app's key.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            app.packageManager.getPackageArchiveInfo("target/dorsatix.apk", PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
        // The app's singletons outlive an activity; a user's fresh start finds them clean.
        for ((owner, name) in listOf(Remote to "lastSync", Updater to "busyUntil"))
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.setLong(null, 0L)
        Remote.checking = false
        Updater.reset()
        ChestOpener.showing = false
        Chests.last = null; Chests.skew = 0; Chests.onChange = null
    }

    /** Closes the dialogs that a test leaves open, so that no window outlives its test. */
    @After
    fun closeDialogs() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [cond] holds, while the app's threads work. */
    fun until(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(25)
        }
    }

    /**
     * MainActivity as the launcher starts it once its first sync is done. With [synced], the data
     * files of an earlier sync are in its cache already, so this sync changes nothing.
     */
    fun launch(synced: Boolean = true): ActivityController<MainActivity> {
        val remote = File(RuntimeEnvironment.getApplication().filesDir, "remote")
        if (synced) synced()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        until { !Remote.checking && File(remote, "popular.json").exists() }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        return c
    }

    /** The data files of an earlier sync, in the app's cache. */
    fun synced() {
        val remote = File(RuntimeEnvironment.getApplication().filesDir, "remote").apply { mkdirs() }
        for (n in dataFiles) File(remote, n).writeText(Stub.get("https://faucet-stats.example/data/$n"))
    }

    fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.let { texts(it.window!!.decorView) } ?: emptyList()

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun click(root: View, text: String) =
        find(root, TextView::class.java).first { it.text.toString() == text && it.isShown }.performClick()

    fun <T : View> find(v: View, type: Class<T>): List<T> = when {
        type.isInstance(v) -> listOf(type.cast(v))
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it), type) }
        else -> emptyList()
    }
}
