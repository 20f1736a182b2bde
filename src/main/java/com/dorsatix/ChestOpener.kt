/*
 * Builds full-screen reward dialogs from plain Android views: a chest screen the player must press
 * and hold for three seconds, and a panel for sending a due DOGE balance to FaucetPay. On
 * touch-down the chest screen asks Chests.ostart for a token and runs a 3-second animator that
 * fills HoldRing. Only an uninterrupted hold with a token in hand calls Chests.open, whose result
 * goes to finish, which shows the reward or an error. Milestone chests then load state into a
 * PayPanel, whose captcha WebView must report a token before sending is enabled. The shared
 * showing flag blocks a second dialog and is reset in each close handler.
 */
package com.dorsatix

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

// Full-screen reward dialogs: the hold-to-open chest screen and the FaucetPay send panel.
object ChestOpener {
    /**
     * Shared by show and showPay so that only one reward dialog exists at a time. It is cleared
     * on the close paths, and by MainActivity when the screen that showed the dialog is destroyed.
     */
    @Volatile var showing = false

    /**
     * Converts dp to pixels and truncates the result, so 26 dp at density 2.75 gives 71.5, which
     * becomes 71.
     */
    private fun dpOf(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    /**
     * Centred text view; the colour string goes through Color.parseColor, which throws on a
     * malformed value.
     */
    private fun textView(c: Context, size: Float, color: String, bold: Boolean = false) = TextView(c).apply {
        textSize = size; setTextColor(Color.parseColor(color)); gravity = Gravity.CENTER
        if (bold) setTypeface(null, Typeface.BOLD)
    }

    /**
     * Rounded button background. Its 26 dp radius is more than half of the 48 or 52 dp button
     * heights, so the ends come out fully round.
     */
    private fun pill(c: Context, color: String) = GradientDrawable().apply {
        setColor(Color.parseColor(color)); cornerRadius = dpOf(c, 26).toFloat()
    }

    // Full-screen, non-cancelable dialog that blocks screen capture.
    private fun secureDialog(ctx: Context): Dialog =
        Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            // Back presses do not dismiss the dialog, so only the code's own close handlers end it
            // and reset showing.
            setCancelable(false)
            // FLAG_SECURE keeps the window out of screenshots and recent-apps thumbnails.
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

    // Standard page shell used by every panel: a scrollable dark surface with a centred column.
    private fun page(ctx: Context): Pair<ScrollView, LinearLayout> {
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dpOf(ctx, 24), dpOf(ctx, 32), dpOf(ctx, 24), dpOf(ctx, 24))
        }
        val sv = ScrollView(ctx).apply {
            // isFillViewport stretches the column to the scroll view's height, so short content
            // still fills the whole screen.
            setBackgroundColor(Color.parseColor("#F2121418")); isFillViewport = true; addView(col)
        }
        return sv to col
    }

    // Standalone send panel; Continue stays hidden while a payout is due and appears once it is paid
    // (or at once when the captcha page cannot be had).
    fun showPay(activity: Activity, s: JSONObject, onDone: () -> Unit) {
        // When this returns early, onDone is not called, so the caller gets no callback for the
        // refused dialog.
        if (showing || activity.isFinishing) return
        showing = true
        val ctx = activity
        val dialog = secureDialog(ctx)
        val (sv, col) = page(ctx)

        col.addView(textView(ctx, 20f, "#F1F3F7", true).apply { text = "Your reward" })
        // Continue is held back only when sending is on and something is owed. For example, payOn
        // true with due 0 shows Continue at once.
        val mustPay = s.optBoolean("payOn") && s.optLong("due") > 0L
        val close = textView(ctx, 15f, "#1C1F27", true).apply {
            text = "Continue"; background = pill(ctx, "#FFB74D")
            visibility = if (mustPay) View.GONE else View.VISIBLE
        }
        // The callback runs after a successful send, or straight away when build finds no captcha
        // URL.
        val panel = PayPanel(ctx, s) { close.visibility = View.VISIBLE }
        col.addView(panel.root, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dpOf(ctx, 16) })
        col.addView(close, LinearLayout.LayoutParams(dpOf(ctx, 200), dpOf(ctx, 48)).apply { topMargin = dpOf(ctx, 24) })
        // The WebView is destroyed before dismissing, and showing is cleared before onDone so that
        // onDone may open another dialog.
        close.setOnClickListener { panel.destroy(); showing = false; dialog.dismiss(); onDone() }

        dialog.setContentView(sv)
        dialog.show()
    }

    fun show(activity: Activity, t: JSONObject, blocking: Boolean, img: Bitmap?, onDone: () -> Unit) {
        if (showing || activity.isFinishing) return
        showing = true
        val ctx = activity
        // Only the kind "ms" selects milestone mode; any other value, or a missing one, gives the
        // level-up layout.
        val ms = t.optString("kind") == "ms"

        val dialog = secureDialog(ctx)
        val (sv, root) = page(ctx)

        root.addView(textView(ctx, 22f, "#F1F3F7", true).apply {
            text = if (ms) "Milestone reward" else "Level ${t.optInt("level")} → ${t.optInt("to")}"
        })
        root.addView(textView(ctx, 13f, "#8B93A1").apply {
            text = if (ms) "${t.optInt("need")} quests done" else "Hold to level up. You cannot continue before you do."
        })

        val chest = CoinView(ctx)
        // Milestone chests use the bundled chest drawable. Level-up chests use the passed bitmap,
        // which may be null.
        if (ms) { chest.watermark = false; chest.setImageBitmap(BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_reward_chest)) }
        else chest.setImageBitmap(img)
        val ring = HoldRing(ctx)
        val stage = FrameLayout(ctx).apply {
            addView(ring, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(chest, FrameLayout.LayoutParams(dpOf(ctx, 210), dpOf(ctx, 210), Gravity.CENTER))
        }
        root.addView(stage, LinearLayout.LayoutParams(dpOf(ctx, 320), dpOf(ctx, 320)).apply { topMargin = dpOf(ctx, 8) })

        val rewardBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; visibility = View.GONE }
        root.addView(rewardBox, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dpOf(ctx, 4) })

        // Pay panel slot (milestone chests only, filled after the result arrives).
        val payHolder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        root.addView(payHolder, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dpOf(ctx, 14) })

        val hint = "Press and hold anywhere for 3 seconds"
        val status = textView(ctx, 14f, "#FFD54F", true).apply { text = hint }
        root.addView(status, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dpOf(ctx, 8) })

        // Close button, hidden until the result allows leaving.
        val close = textView(ctx, 15f, "#1C1F27", true).apply {
            background = pill(ctx, "#FFB74D"); visibility = View.GONE; text = "Done"
        }
        root.addView(close, LinearLayout.LayoutParams(dpOf(ctx, 200), dpOf(ctx, 52)).apply { topMargin = dpOf(ctx, 20) })

        dialog.setContentView(sv)

        // done makes the touch listener ignore input once an open request is in flight or has
        // succeeded. panel keeps the PayPanel so doClose can destroy its WebView.
        var done = false
        var panel: PayPanel? = null
        // Every close of this dialog goes through here, so showing is always reset and the WebView
        // released before onDone.
        fun doClose() { panel?.destroy(); showing = false; dialog.dismiss(); onDone() }
        // If the pay state could not be loaded, give the close button back rather than trapping the player.
        fun fallbackClose() { close.text = "Continue"; close.visibility = View.VISIBLE; close.setOnClickListener { doClose() } }

        // Filled asynchronously by Chests.ostart. The first value is passed to Chests.open as a
        // Long and the second as a String.
        var holdToken: Pair<Long, String>? = null
        var anim: ValueAnimator? = null

        // Returns the ring, chest scale and hint to their idle state. It is used both for early
        // release and after failures.
        fun resetHold() {
            ring.progress = 0f; ring.holding = false; ring.invalidate()
            chest.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
            status.text = hint
        }

        fun finish(r: JSONObject?) {
            // A null result and a missing amount both fall to -1, so a negative amount covers
            // every failure case.
            val amount = r?.optLong("amount", -1L) ?: -1L
            if (amount < 0) {
                // Failed: let the player hold again.
                done = false; resetHold()
                status.setTextColor(Color.parseColor("#EF9A9A"))
                status.text = when (r?.optString("error")) {
                    "hold" -> "Hold a little longer and try again"
                    "opened" -> "Already done, closing…"
                    "auth" -> "Connection problem (auth). Try again."
                    null, "" -> "Connection problem. Try again."
                    else -> "Could not finish: ${r?.optString("error")}"
                }
                // "opened" means the chest was already claimed, so the dialog closes itself after
                // 1.2 seconds instead of asking for another hold.
                if (r?.optString("error") == "opened") chest.postDelayed({ doClose() }, 1200)
                return
            }
            // Success: complete the meter and reveal the reward.
            ring.progress = 1f; ring.invalidate()
            chest.animate().scaleX(1f).scaleY(1f).setDuration(600).start()
            // When the result reports a changed form, the new image is fetched asynchronously and
            // grows from half size to full.
            if (r != null && r.optBoolean("changed")) {
                Chests.image(ctx, r.optInt("form"), null, true) { b -> b?.let {
                    chest.setImageBitmap(it); chest.scaleX = 0.5f; chest.scaleY = 0.5f
                    chest.animate().scaleX(1f).scaleY(1f).setDuration(900).start()
                } }
            }
            rewardBox.removeAllViews()
            if (ms) {
                rewardBox.addView(rewardRow(ctx, dogeIcon(ctx), "+${Chests.fmt(amount)} DOGE", 26f, "#FFD54F"))
                // The EXP row appears only when exp is positive; a null result gives 0 and no row.
                val exp = r?.optInt("exp") ?: 0
                if (exp > 0) rewardBox.addView(rewardRow(ctx, starIcon(ctx, 22f), "+$exp EXP", 22f, "#FFFFFF"))
            } else {
                val up = textView(ctx, 26f, "#A5D6A7", true).apply { text = "▲" }
                rewardBox.addView(rewardRow(ctx, up, "LEVEL ${r?.optInt("level")}", 28f, "#FFFFFF"))
                if (r?.optBoolean("changed") == true) {
                    rewardBox.addView(textView(ctx, 16f, "#FFD54F", true).apply { text = "New form unlocked!" })
                }
            }
            rewardBox.visibility = View.VISIBLE
            // Starts the box transparent and 16 dp low so the animation fades and slides it into
            // place.
            rewardBox.alpha = 0f; rewardBox.translationY = dpOf(ctx, 16).toFloat()
            rewardBox.animate().alpha(1f).translationY(0f).setDuration(500).start()
            status.setTextColor(Color.parseColor("#FFD54F")); status.text = if (ms) "Reward unlocked" else "Level up!"

            if (ms) {
                // Milestone chests close through their own button instead of closing automatically.
                Chests.state(ctx) { s ->
                    if (s == null || s.has("error") || !showing) { fallbackClose(); return@state }
                    // Same rule as showPay: Continue waits for payment only when sending is on and
                    // the amount due is positive.
                    val must = s.optBoolean("payOn") && s.optLong("due") > 0L
                    close.text = "Continue"
                    close.setOnClickListener { doClose() }
                    // The PayPanel reveals Continue once the payment goes through, or immediately
                    // if no captcha page is available.
                    val p = PayPanel(ctx, s) { close.visibility = View.VISIBLE }
                    payHolder.addView(p.root); panel = p
                    if (!must) close.visibility = View.VISIBLE
                }
            } else {
                val stay = r != null && r.optBoolean("changed")
                // Auto-closes after 2.8 s, or after 4.5 s when a new form was unlocked so its grow
                // animation and message can be seen. The showing check skips the close if the
                // dialog has already gone.
                chest.postDelayed({ if (showing) doClose() }, if (stay) 4500L else 2800L)
            }
        }

        // Listens on the scroll view itself so a press anywhere counts. Returning true consumes
        // every event, including those ignored after done.
        sv.setOnTouchListener { v, e ->
            if (done) return@setOnTouchListener true
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stops the parent from taking over the gesture, which would send
                    // ACTION_CANCEL and end the hold.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    // Clears any token left from an earlier press so that an old token is not
                    // reused.
                    holdToken = null
                    // The token arrives asynchronously. If it has not come back by the time the
                    // 3-second animation ends, the hold fails with a connection message.
                    Chests.ostart(ctx) { holdToken = it }
                    ring.holding = true
                    chest.animate().scaleX(1.06f).scaleY(1.06f).setDuration(200).start()
                    status.setTextColor(Color.parseColor("#FFD54F")); status.text = "Keep holding…"
                    // The 3000 ms duration matches the three seconds promised by the hint text.
                    anim = ValueAnimator.ofFloat(0f, 1f).apply {
                        duration = 3000
                        addUpdateListener { ring.progress = it.animatedValue as Float; ring.invalidate() }
                        addListener(object : AnimatorListenerAdapter() {
                            // onAnimationEnd also fires after cancel(), so this flag stops an
                            // early release from opening the chest.
                            var cancelled = false
                            override fun onAnimationCancel(a: Animator) { cancelled = true }
                            override fun onAnimationEnd(a: Animator) {
                                if (cancelled) return
                                val tk = holdToken
                                if (tk == null) { resetHold()
                                    status.setTextColor(Color.parseColor("#EF9A9A"))
                                    status.text = "Could not start (connection). Try again."; return }
                                // done is set before the request so that touches made while it is
                                // pending cannot start a second hold.
                                done = true; status.text = "Opening…"
                                Chests.open(ctx, tk.first, tk.second) { finish(it) }
                            }
                        })
                        start()
                    }
                }
                // Releasing early cancels the animator, which marks it cancelled so no open
                // happens, and resets the display.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { anim?.cancel(); resetHold() }
            }
            true
        }
        dialog.show()
    }

    // Reward row: icon + bold label.
    private fun rewardRow(c: Context, icon: View, label: String, size: Float, color: String) =
        LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            // The icon is a square of size plus 6 dp, so a 26f label gets a 32 dp icon.
            addView(icon, LinearLayout.LayoutParams(dpOf(c, size.toInt() + 6), dpOf(c, size.toInt() + 6)))
            addView(textView(c, size, color, true).apply { text = label; setPadding(dpOf(c, 8), 0, 0, 0) })
        }

    private fun dogeIcon(c: Context) =
        ImageView(c).apply { setImageResource(R.drawable.coin_doge); scaleType = ImageView.ScaleType.FIT_CENTER }

    private fun starIcon(c: Context, size: Float) = textView(c, size, "#FFD54F", true).apply { text = "★" }

    /**
     * Send form for the balance due. It builds its views into root in init and tells the host
     * through onPaid when leaving is allowed.
     */
    class PayPanel(val ctx: Context, s: JSONObject, val onPaid: () -> Unit) {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        /**
         * Stays empty until the captcha page reports a token, and is cleared again after each send
         * attempt.
         */
        private var captchaToken = ""
        var web: WebView? = null

        init {
            val due = s.optLong("due")
            // With nothing due, root stays empty. When sending is off, root shows only a notice,
            // and onPaid is never called.
            if (due > 0) {
                if (!s.optBoolean("payOn")) {
                    root.addView(textView(ctx, 12f, "#8B93A1").apply {
                        text = "Your reward is saved. Sending to FaucetPay is not open yet; it will be available to send later."
                    })
                } else {
                    build(s, due)
                }
            }
        }

        private fun build(s: JSONObject, due: Long) {
            root.addView(textView(ctx, 15f, "#F1F3F7", true).apply { text = "Send ${Chests.fmt(due)} DOGE to FaucetPay" })

            val email = EditText(ctx).apply {
                hint = "FaucetPay email"; setHintTextColor(Color.parseColor("#6B7280")); setTextColor(Color.WHITE)
                textSize = 15f; setSingleLine(); inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                // Prefills the email from the state, or else from Chests.email when the state has
                // none.
                setText(s.optString("email").ifEmpty { Chests.email(ctx) })
            }
            root.addView(email, LinearLayout.LayoutParams(dpOf(ctx, 280), WRAP_CONTENT).apply { topMargin = dpOf(ctx, 8) })

            val status = textView(ctx, 12f, "#FFD54F")
            val send = textView(ctx, 15f, "#1C1F27", true)
                .apply { text = "Send to FaucetPay"; background = pill(ctx, "#FFB74D"); alpha = 0.4f; isEnabled = false }

            // Captcha page in a WebView; it reports its token back through the "TS" interface.
            val url = Chests.tsUrl(ctx)
            // With no captcha page nothing can be sent, so onPaid is called at once.
            if (url != null) {
                web = WebView(ctx).apply {
                    settings.javaScriptEnabled = true; setBackgroundColor(Color.TRANSPARENT)
                    addJavascriptInterface(object {
                        // JavascriptInterface methods run off the main thread, so the update is
                        // posted to the UI thread. An empty token disables sending again.
                        @JavascriptInterface fun token(t: String) { post {
                            captchaToken = t; send.isEnabled = t.isNotEmpty(); send.alpha = if (t.isNotEmpty()) 1f else 0.4f
                        } }
                    }, "TS")
                    loadUrl(url)
                }
                root.addView(web, LinearLayout.LayoutParams(dpOf(ctx, 300), dpOf(ctx, 80)).apply { topMargin = dpOf(ctx, 6) })
            } else onPaid()  // no captcha page means nothing can be sent, so the player may leave

            root.addView(send, LinearLayout.LayoutParams(dpOf(ctx, 230), dpOf(ctx, 48)).apply { topMargin = dpOf(ctx, 10) })
            root.addView(status, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dpOf(ctx, 8) })

            send.setOnClickListener {
                // The email is trimmed, and only emptiness is checked here; the format is left to
                // the server's "email" error.
                val em = email.text.toString().trim()
                if (em.isEmpty()) { status.text = "Enter your FaucetPay email"; return@setOnClickListener }
                // The button stays disabled after this point and is enabled again only by a new
                // token from the reloaded captcha page.
                send.isEnabled = false; send.alpha = 0.4f; status.text = "Sending…"
                Chests.pay(ctx, em, captchaToken) { r ->
                    captchaToken = ""
                    if (r?.optBoolean("ok") == true) {
                        Chests.setEmail(ctx, em)
                        status.setTextColor(Color.parseColor("#A5D6A7"))
                        status.text = "Sent ${Chests.fmt(r.optLong("paid"))} DOGE to $em"
                        send.visibility = View.GONE; web?.visibility = View.GONE
                        email.isEnabled = false
                        // Refreshes the stored state after a payment; the result is ignored.
                        Chests.state(ctx) { }
                        onPaid()
                    } else {
                        status.setTextColor(Color.parseColor("#EF9A9A"))
                        status.text = when (r?.optString("error")) {
                            "email" -> "That email does not look right"
                            "captcha" -> "Captcha failed, solve it again"
                            "off" -> "Sending is not open yet. Your reward is saved."
                            "busy" -> "Please wait a moment and try again"
                            "send" -> "FaucetPay refused: ${r?.optString("detail")}. Your reward is saved."
                            else -> "Connection problem. Try again."
                        }
                        // Reloads the captcha page so the player can solve it again and get a new
                        // token.
                        web?.reload()
                    }
                }
            }
        }

        /**
         * Destroys the WebView and drops the reference, so a second call does nothing.
         */
        fun destroy() { web?.destroy(); web = null }
    }

    // Ring that fills with the hold: pulsing track, glow and an orb at the tip.
    class HoldRing(c: Context) : View(c) {
        /**
         * progress runs from 0 to 1 and is driven by the hold animator in show; holding is set by
         * the same code.
         */
        var progress = 0f; var holding = false
        private val density = c.resources.displayMetrics.density
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        private var pulse = 0f
        /**
         * Pulse animator that cycles the track brightness every 1.1 s in both directions while the
         * view is attached to a window.
         */
        private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1100; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { pulse = it.animatedValue as Float; invalidate() }
        }
        override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
        override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

        override fun onDraw(cv: Canvas) {
            val cx = width / 2f; val cy = height / 2f
            // The radius is inset by 22 dp so the widest 26 dp glow stroke, which extends 13 dp to
            // each side, stays inside the view.
            val r = minOf(width, height) / 2f - 22 * density
            val rect = RectF(cx - r, cy - r, cx + r, cy + r)
            // Pulsing track.
            paint.color = Color.argb((40 * pulse).toInt() + 70, 255, 213, 79); paint.strokeWidth = 8 * density
            cv.drawOval(rect, paint)
            if (progress <= 0f) return
            // For example, progress 0.25 gives a 90° sweep.
            val sweep = progress * 360f
            // Soft glow: strokes at decreasing width and increasing opacity.
            for ((w, a) in listOf(26f to 30, 18f to 60, 11f to 120, 6f to 255)) {
                paint.strokeWidth = w * density; paint.color = Color.argb(a, 255, 224, 130)
                // Starting at -90° puts the arc's origin at the top, and it sweeps clockwise.
                cv.drawArc(rect, -90f, sweep, false, paint)
            }
            // Bright orb at the leading edge.
            val ang = Math.toRadians((-90 + sweep).toDouble())
            paint.style = Paint.Style.FILL; paint.color = Color.WHITE
            cv.drawCircle(cx + r * Math.cos(ang).toFloat(), cy + r * Math.sin(ang).toFloat(), 7 * density, paint)
            // The paint is shared by the next draw, which expects stroke style for the track.
            paint.style = Paint.Style.STROKE
        }
    }
}
