package com.dorsatix

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ChestTest : AppTest() {
    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun touch(v: View, action: Int) =
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    /** Press and hold the reward screen for its full 3 seconds. */
    private fun hold() {
        val sv = find(dialogRoot(), ScrollView::class.java).first()
        touch(sv, MotionEvent.ACTION_DOWN)
        Thread.sleep(2700)   // the server times the hold in real time, from /g/ostart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
    }

    @Test
    fun levelUpChestOpensOnAFullHoldAndShowsTheNewForm() {
        Stub.admin("player", """{"level": 9, "exp": 3, "up": {"level": 9, "to": 10}}""")
        val c = launch()
        val card = c.get().findViewById<View>(R.id.chestCard)
        until { "Level up" in texts(card) }
        assertTrue("▲\nLEVEL UP" in texts(card))
        click(card, "Level up")
        // the screen is rebuilt (a rotation) under the reward screen; the new card opens it again
        val first = ShadowDialog.getLatestDialog()
        c.recreate()
        click(c.get().findViewById(R.id.chestCard), "Level up")
        assertNotSame(first, ShadowDialog.getLatestDialog())
        assertTrue("Level 9 → 10" in texts(dialogRoot()))
        // letting go early rewinds the ring
        val sv = find(dialogRoot(), ScrollView::class.java).first()
        touch(sv, MotionEvent.ACTION_DOWN)
        assertTrue("Keep holding…" in texts(dialogRoot()))
        touch(sv, MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0f, find(dialogRoot(), ChestOpener.HoldRing::class.java).single().progress)
        assertTrue("Press and hold anywhere for 3 seconds" in texts(dialogRoot()))
        assertTrue(Stub.admin("player").has("up"))
        hold()
        until { "LEVEL 10" in texts(dialogRoot()) }
        assertTrue("New form unlocked!" in texts(dialogRoot()))
        until { Stub.admin("player").getInt("imgCalls") >= 2 && find(dialogRoot(), CoinView::class.java).single().drawable != null }
        assertEquals(2, Stub.admin("player").getInt("form"))
    }

    @Test
    fun milestoneChestGivesDogeAndExpThenThePayPanel() {
        Stub.admin("player", """{"total": 3, "ms": {"kind": "ms", "need": 3, "tier": 1, "amount": 50000000}}""")
        val card = launch().get().findViewById<View>(R.id.chestCard)
        until { "Claim reward" in texts(card) }
        click(card, "Claim reward")
        assertTrue(texts(dialogRoot()).containsAll(listOf("Milestone reward", "3 quests done")))
        assertNotNull(find(dialogRoot(), CoinView::class.java).single().drawable)
        hold()
        until { "Send 0.50000000 DOGE to FaucetPay" in texts(dialogRoot()) }
        assertTrue(texts(dialogRoot()).containsAll(listOf("+0.50000000 DOGE", "+1 EXP", "Reward unlocked")))
        assertFalse("Continue" in texts(dialogRoot()))
    }

    @Test
    fun withdrawSendsTheDueWithTheCaptchaToken() {
        Stub.admin("player", """{"due": 50000000}""")
        val card = launch().get().findViewById<View>(R.id.chestCard)
        until { "Withdraw 0.50000000 DOGE" in texts(card) }
        // without the captcha page (no statsUrl in the config) the player can still leave
        val config = File(card.context.filesDir, "remote/config.json")
        config.writeText("{}")
        click(card, "Withdraw 0.50000000 DOGE")
        click(dialogRoot(), "Continue")
        config.writeText(Stub.get("https://faucet-stats.example/data/config.json"))
        click(card, "Withdraw 0.50000000 DOGE")
        val web = find(dialogRoot(), WebView::class.java).single()
        assertEquals("https://faucet-stats.example/g/ts", shadowOf(web).lastLoadedUrl)
        // the captcha page hands its token to the "TS" interface
        fun solve() {
            val tok = Regex("TS.token\\('(\\w+)'\\)").find(Stub.get("https://faucet-stats.example/g/ts"))!!.groupValues[1]
            val ts = shadowOf(web).getJavascriptInterface("TS")
            ts.javaClass.getMethod("token", String::class.java).invoke(ts, tok)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val email = find(dialogRoot(), EditText::class.java).single()
        solve()
        click(dialogRoot(), "Send to FaucetPay")
        assertTrue("Enter your FaucetPay email" in texts(dialogRoot()))
        email.setText("not-an-email")
        click(dialogRoot(), "Send to FaucetPay")
        until { "That email does not look right" in texts(dialogRoot()) }
        solve()
        email.setText("player@example.com")
        click(dialogRoot(), "Send to FaucetPay")
        until { "Sent 0.50000000 DOGE to player@example.com" in texts(dialogRoot()) }
        assertTrue("Continue" in texts(dialogRoot()))
        assertEquals(50000000L, Stub.admin("player").getLong("paid"))
    }

    @Test
    fun collectionShowsEachFormsPictureKeptEncrypted() {
        Stub.admin("player", """{"level": 25, "form": 3, "imgv": "3"}""")
        val a = launch().get()
        val chest = find(a.findViewById(R.id.chestCard), CoinView::class.java).single()
        until { chest.drawable != null }
        assertTrue(chest.watermark)
        a.findViewById<View>(R.id.btnCollection).performClick()
        val list = a.findViewById<LinearLayout>(R.id.collectionList)
        until { find(list, CoinView::class.java).let { v -> v.size == 3 && v.all { it.drawable != null } } }
        assertEquals(listOf("Lv 1", "Lv 10", "Lv 20"), texts(list).filter { it.startsWith("Lv") })
        assertFalse(find(list, CoinView::class.java).any { it.watermark })
        val png = File("stubs/data/form1.png").readBytes()
        val stored = File(a.filesDir, "char_1.bin").readBytes()
        assertFalse(stored.toList().windowed(4).contains(png.take(4)))
        click(list, "\u2b07 Download")
        assertEquals("Download is not open yet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun formPictureIsCachedWhileItsVersionMatches() {
        val ctx = RuntimeEnvironment.getApplication()
        var got: Any? = null
        synced()
        Chests.image(ctx, 1, "1") { got = it }
        until { got != null }
        got = null
        Chests.image(ctx, 1, "1") { got = it }
        until { got != null }
        assertEquals(1, Stub.admin("player").getInt("imgCalls"))
        Stub.admin("player", """{"imgv": "2"}""")
        got = null
        Chests.image(ctx, 1, "2") { got = it }
        until { got != null }
        assertEquals(2, Stub.admin("player").getInt("imgCalls"))
    }
}
