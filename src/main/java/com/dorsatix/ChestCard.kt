/*
 * Builds and runs one treasure-chest quest card inside the given LinearLayout. It shows a chest
 * image with a level-up tag, a level bar, an info line, an action button, an owed-reward tag, a
 * short intro and a segment bar. bind stores a JSON state, fills the bars, loads the chest image
 * when its form:imgv key changes, then calls tick. tick derives a mode (open, pay, wait or start)
 * from that state and server time, sets the texts, and calls applyChest to restart animations when
 * the mode changes. refresh rebinds from Chests, and act sends the button or chest tap, by mode,
 * to ChestOpener or to a quest request that starts FaucetActivity.
 */
package com.dorsatix

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/**
 * One treasure-chest quest card. Its state comes from [Chests].
 */
class ChestCard(private val activity: Activity, private val root: LinearLayout) {

    private val ctx = activity
    private val chest = CoinView(ctx)
    private var shownKey = ""      // image currently displayed (form:imgv) — swap only on change
    /**
     * Last bitmap received for shownKey; when bind sees the same key again, it puts this back
     * instead of fetching the image again.
     */
    private var curBmp: Bitmap? = null
    private val lvBar = LvBar(ctx)
    private val upTag = tv(14f, "#FFD54F", true).apply { text = "▲\nLEVEL UP"; setShadowLayer(6f, 0f, 2f, Color.BLACK); visibility = View.GONE }
    /**
     * Both animators are kept so applyChest and the detach listener can cancel them before a
     * restart.
     */
    private var pulse: ObjectAnimator? = null
    private var upAnim: ObjectAnimator? = null
    private val lock = ImageView(ctx).apply { setImageResource(R.drawable.ic_lock) }
    private val seg = SegBar(ctx)
    private val btn = tv(15f, "#1C1F27", true).apply {
        background = GradientDrawable().apply { setColor(Color.parseColor("#FFB74D")); cornerRadius = dp(26).toFloat() }
    }
    private val info = tv(13f, "#FFD54F", true)
    private val dueTag = tv(12f, "#FFD54F", true).apply { visibility = View.GONE; setPadding(0, 10, 0, 0) } // unpaid owed -> withdraw
    private val explain = tv(11f, "#8B93A1").apply {
        text = "Do quests to earn experience, and win surprise rewards when you reach a milestone."
    }

    /**
     * Last bound server state; null means still loading, and act and the due-tag tap then do
     * nothing.
     */
    private var state: JSONObject? = null
    private var mode = ""          // current chest state, to detect change and re-pulse only then
    /**
     * Set while a quest request is in flight; it blocks a second request and stops tick from
     * overwriting the "Getting a quest…" label.
     */
    private var busy = false
    private var ready = false      // reveal gate: the card stays hidden until the chest image arrives

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(14) = 38.5, which becomes 38.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    init {
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setPadding(dp(14), dp(14), dp(14), dp(12))

        val box = FrameLayout(ctx)
        box.addView(chest, FrameLayout.LayoutParams(dp(200), dp(200), Gravity.CENTER))
        box.addView(lock, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.END or Gravity.BOTTOM)
            .apply { marginEnd = dp(4) })                                            // padlock bottom-right
        box.addView(upTag, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            .apply { topMargin = dp(8) })
        root.addView(box, LinearLayout.LayoutParams(dp(210), dp(206)))
        root.addView(lvBar, LinearLayout.LayoutParams(dp(210), dp(46)).apply { topMargin = dp(-4) })  // pulled up into the chest's lower edge
        root.addView(info, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        root.addView(btn, LinearLayout.LayoutParams(dp(230), dp(46)).apply { topMargin = dp(6) })
        root.addView(dueTag, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        // Opens the pay dialog for the current state and refreshes when it finishes.
        dueTag.setOnClickListener { state?.let { s -> ChestOpener.showPay(activity, s) { refresh() } } }
        root.addView(explain, LinearLayout.LayoutParams(dp(250), WRAP_CONTENT).apply { topMargin = dp(8) })  // short intro; width capped so it wraps under the bar, not off-screen
        root.addView(seg, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })

        btn.setOnClickListener { act() }
        // The pulse and the bobbing repeat forever, so they run only while the card is attached.
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Reattaching restores the animations for the current mode, since detaching cancelled
            // them.
            override fun onViewAttachedToWindow(v: View) = applyChest()
            override fun onViewDetachedFromWindow(v: View) { pulse?.cancel(); upAnim?.cancel() }
        })
        chest.setOnClickListener { if (mode == "open") act() }   // tap the chest itself to open when openable

        // Reveal gate: paint cached state immediately; without it, keep the card hidden until
        // the chest image arrives or 6s have passed.
        val init = Chests.saved(ctx)                       // cached state
        if (init == null) { root.alpha = 0f; root.postDelayed({ reveal() }, 6000) } else ready = true  // nothing cached -> reveal after 6s at the latest
        bind(init)                                          // paint now from cache (or the loading state)
    }

    private fun tv(size: Float, color: String, bold: Boolean = false) =
        TextView(ctx).apply { textSize = size; setTextColor(Color.parseColor(color)); gravity = Gravity.CENTER; if (bold) setTypeface(null, android.graphics.Typeface.BOLD) }

    /** Fade the card in once the server chest image is showing. */
    private fun reveal() { if (!ready) { ready = true; root.animate().alpha(1f).setDuration(250).start() } }

    /** Adopt the shared state at once, then fetch fresh state from the server. */
    fun refresh() {
        // JSONObject does not override equals, so this compares identity: any different object is
        // rebound, even with the same content.
        val last = Chests.last
        if (last != null && (state == null || last != state)) bind(last)     // adopt shared instantly
        // A null or error reply keeps the state on screen; it shows the loading view only if
        // nothing was bound yet.
        Chests.state(ctx) { r ->
            if (r != null && !r.has("error")) bind(r)
            else if (state == null) bind(null)
        }
    }

    private fun pending(s: JSONObject) = Chests.pending(s)

    private fun launch(task: JSONObject) {
        // Milliseconds left until the quest expires, in server time; expires 1,000,000 with
        // serverNow 940,000 passes 60,000.
        val ms = task.optLong("expires") - Chests.serverNow()
        activity.startActivity(Intent(activity, FaucetActivity::class.java)
            .putExtra("id", task.getString("fid"))
            .putExtra("taskId", task.getString("id"))
            .putExtra("expiresIn", ms))
    }

    private fun act() {
        // Does nothing before the first state arrives; "wait" mode has no branch, so taps are
        // ignored then.
        val s = state ?: return
        when (mode) {
            "pay" -> ChestOpener.showPay(activity, s) { refresh() }
            "open" -> pending(s)?.let { ChestOpener.show(activity, it, false, Chests.cachedImage(ctx, s.optInt("form", 1))) { refresh() } }
            "start" -> {
                if (busy) return
                busy = true; btn.text = "Getting a quest…"
                // busy is cleared before refresh, so the next tick can restore "Start quest".
                Chests.task(ctx) { r ->
                    busy = false
                    val t = r?.optJSONObject("task")
                    if (t != null) { launch(t); refresh() } else {
                        val e = r?.optString("error")
                        // A null reply, or an error code not listed here, falls through to the
                        // network message.
                        val m = when (e) {
                            "pay" -> "Withdraw your reward first."
                            "none" -> "No faucet is available right now. Try again later."
                            "wait" -> "Next quest is not ready yet."
                            "levelup" -> "Level up your character first."
                            else -> "Could not reach the server."
                        }
                        Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show()
                        refresh()
                    }
                }
            }
        }
    }

    /** Local tick: update visible text instantly; restart the pulse only on a real state change. */
    fun tick() {
        val s = state ?: return
        val now = Chests.serverNow()
        val p = s.optJSONObject("task")
        // The order sets priority: a pending chest beats an owed payout, which beats the cooldown;
        // with due > 0 but payOn false and nextAt in the future, the mode is "wait".
        val newMode = when {
            pending(s) != null -> "open"
            s.optLong("due") > 0 && s.optBoolean("payOn") -> "pay"
            s.optLong("nextAt") > now -> "wait"
            else -> "start"
        }
        // Animations restart only when the mode really changes, so repeated ticks don't jerk the
        // pulse back to its start.
        if (newMode != mode) { mode = newMode; applyChest() }

        when (mode) {
            "pay" -> { btn.visibility = View.VISIBLE; btn.text = "Withdraw ${Chests.fmt(s.optLong("due"))} DOGE" }
            "open" -> { btn.visibility = View.VISIBLE; btn.text = if (s.optJSONObject("ms") != null) "Claim reward" else "Level up" }
            "wait" -> { btn.visibility = View.GONE; info.text = "Next quest in ${Chests.mmss(s.optLong("nextAt") - now)}" }
            else -> { btn.visibility = View.VISIBLE; if (!busy) btn.text = "Start quest" }
        }
        // In "wait" the countdown above already owns the info line.
        if (mode != "wait") info.text = infoText()
    }

    /**
     * Priority is milestone, then level-up, then owed payout; for any other case the line is left
     * blank.
     */
    private fun infoText(): String { val s = state ?: return ""; return when {
        s.optJSONObject("ms") != null -> "Milestone reached · claim your reward"
        s.optJSONObject("up") != null -> "Ready to level up"
        mode == "pay" -> "Withdraw your reward to FaucetPay to keep playing"
        else -> ""
    }}

    private fun applyChest() {
        // Cancelling leaves the chest at whatever scale it had reached, so it is reset to 1 before
        // any new pulse.
        pulse?.cancel(); chest.scaleX = 1f; chest.scaleY = 1f
        lock.visibility = View.GONE
        // level-up tag: anchored above the chest, shown only while openable on a level-up, bobbing.
        upAnim?.cancel(); upTag.translationY = 0f
        // The tag shows only for an openable chest without a milestone, which is the case where
        // tick labels the button "Level up".
        val upOn = mode == "open" && state?.optJSONObject("ms") == null
        upTag.visibility = if (upOn) View.VISIBLE else View.GONE
        if (upOn) upAnim = ObjectAnimator.ofFloat(upTag, "translationY", 0f, -dp(8).toFloat())
            .apply { duration = 600; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE; start() }
        if (mode == "open") {
            // Scales the chest 1 to 1.1 and back over 700 ms each way, repeating until cancelled.
            pulse = ObjectAnimator.ofPropertyValuesHolder(chest,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.1f)
            ).apply { duration = 700; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE; start() }
        }
    }

    fun bind(s: JSONObject?) {
        state = s
        // Null shows the loading view; clearing mode makes applyChest stop both animations.
        if (s == null) { info.text = "Loading…"; btn.visibility = View.GONE; mode = ""; applyChest(); return }
        val win = s.optJSONObject("win"); val ms = win?.optJSONArray("marks")
        val due = s.optLong("due")
        dueTag.visibility = View.GONE
        dueTag.text = "Unsent reward: ${Chests.fmt(due)} DOGE · tap to send to FaucetPay"
        val tiers = mutableMapOf<Int, Int>()
        // Maps each mark's n to its tier, defaulting to 1, and a repeated n keeps the last one;
        // marks [{n:5},{n:10,tier:3}] give {5=1, 10=3}.
        if (ms != null) for (i in 0 until ms.length()) ms.getJSONObject(i).let { tiers[it.getInt("n")] = it.optInt("tier", 1) }
        seg.set(s.optInt("total"), tiers)
        lvBar.set(s.optInt("level"), s.optInt("exp"), s.optInt("need"))
        // Per-chest image: swap only when form:imgv actually changed.
        val form = s.optInt("form", 1); val key = "$form:${s.optString("imgv")}"
        // The key always contains a colon, so the first bind always fetches the image.
        if (key != shownKey) {
            shownKey = key
            // A late image for a key that has since been replaced is ignored; a null bitmap still
            // calls reveal, so the card is not held hidden.
            Chests.image(ctx, form, s.optString("imgv")) { bmp -> if (key == shownKey) { if (bmp != null) { curBmp = bmp; chest.setImageBitmap(bmp) }; reveal() } } // target image arrived -> show
        } else curBmp?.let { chest.setImageBitmap(it) }
        // Clearing mode forces tick to see a change, so the animations are reapplied for the new
        // state.
        mode = ""; tick()
    }
}
