/*
 * Robolectric tests of the quest flow from the chest card to the faucet page, each checking the
 * app's screens and then the player state that Stub.admin reads back. startQuest clicks "Start
 * quest", picks the FaucetActivity intent out of the started activities and builds that activity
 * from it; page finds its one WebView, and claim calls the page's "App" bridge the way page script
 * would, then runs pending main-thread work. untilLater polls while moving the main looper's clock
 * 25 ms per try, so posted delays elapse as well as real time.
 */
package com.dorsatix

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class QuestTest : AppTest() {
    private lateinit var main: MainActivity

    /** Start quest on the chest card, and the quest page that it opens. */
    private fun startQuest(): ActivityController<FaucetActivity> {
        main = launch().get()
        val card = main.findViewById<View>(R.id.chestCard)
        until { "Start quest" in texts(card) }
        click(card, "Start quest")
        var started: Intent? = null
        // Each poll takes the next started intent off the shadow's queue, so intents for other
        // activities are dropped until the FaucetActivity one turns up and is kept.
        until { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == FaucetActivity::class.java.name }?.also { started = it } != null }
        // setup() drives the activity through create, start and resume, so its page is built
        // before the test looks at it.
        return Robolectric.buildActivity(FaucetActivity::class.java, started).setup()
    }

    /**
     * single() throws if the window holds no WebView or more than one.
     */
    private fun page(a: FaucetActivity) = find(a.window.decorView, WebView::class.java).single()

    private fun claim(a: FaucetActivity, path: String, around: String) {
        val app = shadowOf(page(a)).getJavascriptInterface("App")
        // Reflection is used because the bridge object's class is only known at run time; the two
        // strings are the claimed path and the text describing where the claim was made.
        app.javaClass.getMethod("claim", String::class.java, String::class.java).invoke(app, path, around)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the app's delayed retries too, while the server's real time passes. */
    private fun untilLater(cond: () -> Boolean) =
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); cond() }

    @Test
    fun claimOnTheQuestPageIsCountedAndMovesTheCard() {
        val c = startQuest()
        val a = c.get()
        assertEquals("t1", a.intent.getStringExtra("taskId"))
        assertEquals("https://tapmoon.example/claim", shadowOf(page(a)).lastLoadedUrl)
        // Robolectric's WebView loads no page, so the finished-page callback is fired by hand to
        // make the app inject its rules script.
        shadowOf(page(a)).webViewClient.onPageFinished(page(a), "https://tapmoon.example/claim")
        assertTrue(shadowOf(page(a)).lastEvaluatedJavascript.startsWith("window.__rules={\"taskPaths\""))
        claim(a, "/claim", " main claim-box")   // too soon for the server: doneRetry waits and tries again
        untilLater { a.isFinishing }
        assertEquals("Quest done!", ShadowToast.getTextOfLatestToast())
        val bar = find(main.findViewById(R.id.chestCard), LvBar::class.java).single()
        // The single counted claim should raise the bar's experience by one point.
        untilLater { bar.exp == 1 }
        untilLater { Stub.admin("player").getJSONObject("claims").optInt("tapmoon") == 1 }
    }

    @Test
    fun claimsOnTaskPathsOrSkippedSectionsAreNotCounted() {
        synced()
        val a = Robolectric.buildActivity(FaucetActivity::class.java, Intent()
            .putExtra("id", "tapmoon").putExtra("taskId", "t-none").putExtra("expiresIn", 60_000L)).setup().get()
        val status = find(a.window.decorView, TextView::class.java)
        // The first three paths are task paths, and the last is the main path inside an offers
        // section; each must be refused locally, right after claim's idle, without waiting for the
        // server.
        for ((path, around) in listOf("/ptc/12" to "", "/links/" to "", "/YouTube/watch" to "", "/claim" to " offers-panel")) {
            claim(a, path, around)
            assertTrue(path, status.any { it.text == "That is not the faucet's claim. Claim on its main page." })
        }
        claim(a, "/claim", " main")
        untilLater { status.any { it.text == "Not counted: no_task" } }
    }

    @Test
    fun skipShowsTheChecksAndHidesTheFaucet() {
        val a = startQuest().get()
        click(a.window.decorView, "Skip")
        fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
        until { texts(dialog()).any { it.endsWith(" = ?") } }
        assertTrue(texts(dialog()).containsAll(listOf("Skip this faucet", "Tap Moon: claim DOGE every 30 minutes")))
        val input = find(dialog(), EditText::class.java).single()
        // Sums the question's terms: "3 + 4 = ?" gives 7.
        fun answer(): Int = texts(dialog()).first { it.endsWith(" = ?") }.removeSuffix(" = ?").split(" + ").sumOf { it.toInt() }
        // With an empty answer, no toast appears, which shows no request was sent.
        click(dialog(), "Confirm skip")   // empty: nothing is sent
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        input.setText("${answer() + 1}")
        click(dialog(), "Confirm skip")
        // A wrong answer must bring a fresh question, which answer() then reads again.
        until { ShadowToast.getTextOfLatestToast() == "Wrong answer, try again" && texts(dialog()).any { it.endsWith(" = ?") } }
        input.setText("${answer()}")
        click(dialog(), "Confirm skip")
        until { a.isFinishing }
        assertEquals("Faucet hidden for 6 hours", ShadowToast.getTextOfLatestToast())
        assertTrue(Stub.admin("player").getJSONObject("skipped").has("tapmoon"))
    }

    @Test
    fun notWorkingReportsTheFaucetBlocked() {
        val a = startQuest().get()
        click(a.window.decorView, "Not working")
        until { a.isFinishing }
        // The blocked list must hold exactly the one faucet id.
        assertEquals("[\"tapmoon\"]", Stub.admin("player").getJSONArray("blocked").toString())
    }
}
