package com.dorsatix

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.content.pm.PackageInstaller
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    @Test
    fun startsWithVersionAndSwitchesTabs() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("v0.5.94", a.findViewById<TextView>(R.id.status).text.toString())
        a.findViewById<View>(R.id.btnCollection).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.chestCard).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.collection).visibility)
        a.findViewById<View>(R.id.btnQuest).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chestCard).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.collection).visibility)
    }

    @Test
    fun chestCardShowsTheServersState() {
        val c = launch()
        val card = c.get().findViewById<View>(R.id.chestCard)
        until { "Start quest" in texts(card) }
        val bar = find(card, LvBar::class.java).single()
        assertEquals(listOf(1, 0, 3), listOf(bar.level, bar.exp, bar.need))
        Stub.admin("player", """{"nextAt": ${System.currentTimeMillis() + 90_000}}""")
        c.pause().resume()
        until { texts(card).any { it.startsWith("Next quest in 1:") } }
        assertFalse("Start quest" in texts(card))
    }

    @Test
    fun syncCachesTheDataFilesAndRecreatesTheScreen() {
        var created = 0
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { created++ }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        Stub.admin("file/version.json", notNewer)
        val c = launch(synced = false)
        assertTrue("recreated", created >= 2)
        val remote = File(c.get().filesDir, "remote")
        for (n in dataFiles)
            assertEquals(n, Stub.get("https://faucet-stats.example/data/$n"), File(remote, n).readText())
        assertTrue(File(remote, "popular.json").exists())
        assertEquals("Tap Moon", Data.load(c.get()).faucets.single { it.id == "tapmoon" }.name)
    }

    @Test
    fun syncFallsBackToRawThenToTheApi() {
        Stub.admin("file/version.json", notNewer)
        Stub.admin("down/faucet-stats.example/data/")
        val c = launch(synced = false)
        assertEquals(File("stubs/data/rules.json").readText(), File(c.get().filesDir, "remote/rules.json").readText())
        Stub.admin("down/raw.githubusercontent.com/")
        Stub.admin("file/rules.json", """{"taskPaths": ["/api-only"]}""")
        c.get().findViewById<View>(R.id.status).performClick()
        until { File(c.get().filesDir, "remote/rules.json").readText().contains("api-only") }
        assertEquals("""{"taskPaths": ["/api-only"]}""", File(c.get().filesDir, "remote/rules.json").readText())
    }

    @Test
    fun newerVersionIsDownloadedCheckedAndInstalled() {
        val c = launch()
        until { "New version 0.6.0" in dialogTexts() }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(c.get().packageManager).setCanRequestPackageInstalls(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val installer = c.get().packageManager.packageInstaller
        until { installer.allSessions.isNotEmpty() }
        assertTrue("Installing. Tap \"Install\" on the next screen." in dialogTexts())
        // The system hands the committed session's result to InstallReceiver (Robolectric routes
        // no explicit broadcast to a manifest receiver, so the test delivers it).
        val app = RuntimeEnvironment.getApplication()
        until { shadowOf(app).broadcastIntents.any { it.component?.className == InstallReceiver::class.java.name } }
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"))
        assertEquals("Install failed: INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast())
    }

    /** An update whose APK fails the check is not installed; the dialog says why. */
    private fun updateIsRefused(apk: String, why: String) {
        Stub.admin("file/version.json", """{"versionCode": 600, "versionName": "0.6.0", "apkUrl": "https://raw.githubusercontent.com/example-user/faucet-app-releases/main/apk/$apk"}""")
        val c = launch()
        until { "New version 0.6.0" in dialogTexts() }
        shadowOf(c.get().packageManager).setCanRequestPackageInstalls(true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { "Update failed: $why" in dialogTexts() }
        assertTrue(c.get().packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun apkOfAnotherPackageIsRefused() = updateIsRefused("com.example.other.apk", "wrong package com.example.other")

    @Test
    fun apkSignedByAnotherKeyIsRefused() = updateIsRefused("foreign.apk", "APK is not signed by this app's key")

    @Test
    fun skippedVersionDoesNotPromptAgain() {
        val c = launch()
        until { "New version 0.6.0" in dialogTexts() }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        c.recreate()
        until { c.get().findViewById<TextView>(R.id.status).text == "v0.5.94" }
        assertTrue(dialogTexts().isEmpty())
    }

    @Test
    fun longPressOnStatusPromptsClaimLoop() {
        Stub.admin("file/version.json", notNewer)
        val c = launch()
        c.get().findViewById<View>(R.id.status).performLongClick()
        until { "New version Claim Loop 1.2.0" in dialogTexts() }
    }

    @Test
    fun claimLoopWithoutApkUrlShowsTheErrorToast() {
        Stub.admin("file/version.json", notNewer)
        Stub.admin("file/loop-version.json", """{"versionName": "2.0.2"}""")
        val c = launch()
        c.get().findViewById<View>(R.id.status).performLongClick()
        until { ShadowToast.getTextOfLatestToast() == "Could not reach the server" }
        assertTrue(dialogTexts().isEmpty())
        assertFalse(c.get().isFinishing)
    }

    @Test
    fun bannerShowsTheAdAndOpensItsLink() {
        val c = launch()
        val a = c.get()
        assertEquals("Tap Moon: claim DOGE every 30 minutes", a.findViewById<TextView>(R.id.adText).text.toString())
        until { a.findViewById<ImageView>(R.id.adImage).drawable != null }
        a.findViewById<View>(R.id.adBanner).performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://tapmoon.example/?ref=dorsatix", open.dataString)
    }

    @Test
    fun adsWithoutBannerHideIt() {
        Stub.admin("file/ads.json", "{}")
        assertEquals(View.GONE, launch().get().findViewById<View>(R.id.adBanner).visibility)
    }

    @Test
    fun readRemoteGivesNullForMissingOrBrokenFiles() {
        val ctx = RuntimeEnvironment.getApplication()
        assertNull(Data.readRemote(ctx, "catalog.json"))
        File(ctx.filesDir, "remote").mkdirs()
        File(ctx.filesDir, "remote/catalog.json").writeText("{not json")
        assertNull(Data.readRemote(ctx, "catalog.json"))
    }
}
