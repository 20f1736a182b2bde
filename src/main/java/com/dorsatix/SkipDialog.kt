/*
 * Builds and runs a full-screen dialog that the back button cannot close, in which the user
 * answers a server-issued check to skip a faucet. show lays out two ad banners around a centered
 * column. The local load function fetches a check through Chests.cap and keeps its issued time and
 * token. The confirm handler sends the trimmed, lowercased answer with those two values to
 * Chests.skip. A success or "no_task" reply dismisses the dialog and calls onSkipped; any other
 * reply, null included, shows a toast and fetches a new check.
 */
package com.dorsatix

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Full-screen dialog that hides a faucet after the user solves a check.
 * Flow: Chests.cap(tid) issues the check, Chests.skip(...) submits the answer.
 */
object SkipDialog {

    fun show(activity: Activity, tid: String, onSkipped: () -> Unit) {
        val ctx = activity
        val ads = Ads.load(ctx)

        val d = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Without this the back button would close the dialog; with it, only Cancel or a
        // qualifying server reply dismisses it.
        d.setCancelable(false)

        // Full-screen view tree, built programmatically.
        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#F2121418"))
            setPadding(dp(ctx, 20), dp(ctx, 24), dp(ctx, 20), dp(ctx, 24))
        }
        // Height 0 with weight 1 makes the top and bottom banners split the leftover height
        // equally, which keeps the middle column vertically centered.
        wrap.addView(bannerView(ads, ctx), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val mid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        val title = tv(ctx, 18f, "#F1F3F7", true).apply { text = "Skip this faucet" }
        mid.addView(title)
        val sub = tv(ctx, 12f, "#8B93A1").apply {
            text = "Solve the check. This faucet will be hidden for 6 hours."
            setPadding(0, dp(ctx, 4), 0, dp(ctx, 14))
        }
        mid.addView(sub)
        val q = tv(ctx, 26f, "#FFD54F", true)
        mid.addView(q)
        val hint = tv(ctx, 12f, "#8B93A1")
        mid.addView(hint)
        val input = EditText(ctx).apply {
            setTextColor(Color.parseColor("#F1F3F7")); gravity = Gravity.CENTER; textSize = 20f
            setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        mid.addView(input, LinearLayout.LayoutParams(dp(ctx, 200), WRAP_CONTENT)
            .apply { topMargin = dp(ctx, 10) })
        val ok = tv(ctx, 15f, "#1C1F27", true).apply {
            text = "Confirm skip"
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FFB74D")); cornerRadius = dp(ctx, 26).toFloat()
            }
        }
        mid.addView(ok, LinearLayout.LayoutParams(dp(ctx, 200), dp(ctx, 48))
            .apply { topMargin = dp(ctx, 14) })
        val cancel = tv(ctx, 13f, "#8B93A1").apply {
            text = "Cancel"
            setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
        }
        mid.addView(cancel)
        wrap.addView(mid, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        wrap.addView(bannerView(ads, ctx), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        d.setContentView(wrap)

        // Both are captured by load and the confirm listener; tok stays empty until the first
        // successful check, so the guard in the confirm handler refuses to submit before then.
        var issued = 0L
        var tok = ""

        // Requests a fresh check and shows it; the confirm button stays disabled until it arrives.
        fun load() {
            // Clearing the input and disabling confirm while a new check is pending stops an
            // answer to the previous check from being sent with the old token.
            q.text = "…"; input.setText(""); ok.isEnabled = false
            Chests.cap(ctx, tid) { r ->
                if (r == null || !r.has("tok")) { q.text = "No connection"; return@cap }
                issued = r.getLong("issued")
                tok = r.getString("tok")
                // For "math" the question gets " = ?" appended and a numeric keyboard, so q "3 +
                // 4" displays as "3 + 4 = ?"; every other type is shown as-is as letters to copy.
                if (r.getString("type") == "math") {
                    q.text = "${r.getString("q")} = ?"
                    hint.text = "Type the answer"
                    input.inputType = InputType.TYPE_CLASS_NUMBER
                } else {
                    q.text = r.getString("q")
                    hint.text = "Type these letters"
                    input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                }
                ok.isEnabled = true
            }
        }

        cancel.setOnClickListener { d.dismiss() }
        ok.setOnClickListener {
            // Trimming here and lowercasing in the call below mean "  AbC " is submitted as "abc".
            val a = input.text.toString().trim()
            if (a.isEmpty() || tok.isEmpty()) return@setOnClickListener
            // Disabled to block double submission; only a successful load re-enables it.
            ok.isEnabled = false
            Chests.skip(ctx, tid, a.lowercase(), issued, tok) { r ->
                when {
                    r?.optBoolean("ok") == true -> {
                        d.dismiss()
                        Toast.makeText(ctx, "Faucet hidden for 6 hours", Toast.LENGTH_SHORT).show()
                        onSkipped()
                    }
                    // "no_task" closes the dialog and runs onSkipped like success, but without the
                    // toast.
                    r?.optString("reason") == "no_task" -> {
                        d.dismiss()
                        onSkipped()
                    }
                    else -> {
                        // Every failing outcome, including a null reply, triggers load, so a token
                        // is never reused for a second attempt.
                        Toast.makeText(ctx, "Wrong answer, try again", Toast.LENGTH_SHORT).show()
                        load()
                    }
                }
            }
        }
        // The dialog is shown first so the placeholder question is visible while the first check
        // loads.
        d.show()
        load()
    }

    // ---- tiny view factories ----
    private fun dp(ctx: Activity, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    /**
     * Centered text view with size in sp and a color parsed from a hex string; bold is optional.
     */
    private fun tv(ctx: Activity, size: Float, color: String, bold: Boolean = false) =
        TextView(ctx).apply {
            textSize = size; setTextColor(Color.parseColor(color)); gravity = Gravity.CENTER
            if (bold) setTypeface(null, Typeface.BOLD)
        }
    // ---- banner creative from the Ads block; empty view when there is none ----
    private fun bannerView(ads: Ads, ctx: Activity): View {
        // With no banner an empty View is returned, which still takes its weighted share of height
        // as blank space.
        val ad = ads.banner ?: return View(ctx)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            if (ad.image.isNotEmpty()) {
                val iv = ImageView(ctx).apply {
                    // The image starts GONE and takes no space unless AdView.loadImage or other
                    // code changes its visibility.
                    adjustViewBounds = true; visibility = View.GONE
                }
                addView(iv, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                AdView.loadImage(ad.image, iv)
            }
            if (ad.text.isNotEmpty()) addView(tv(ctx, 13f, "#64B5F6").apply {
                text = ad.text
                setPadding(0, dp(ctx, 6), 0, 0)
            })
            // The banner is clickable only when the link begins with "http"; if starting the
            // activity throws, for example because no app handles the URI, the exception is
            // swallowed and nothing happens.
            if (ad.link.startsWith("http")) setOnClickListener {
                try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.link))) } catch (_: Exception) {}
            }
        }
    }
}
