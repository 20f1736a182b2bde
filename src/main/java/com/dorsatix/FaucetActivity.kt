package com.dorsatix

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * The quest page: the faucet's claim page in a WebView. A page script reports a click on the
 * claim button through the "App" interface; a counted claim is sent to the chest server.
 */
class FaucetActivity : AppCompatActivity() {
    private lateinit var catalog: Catalog
    private lateinit var web: WebView
    private lateinit var status: TextView
    private lateinit var timer: TextView
    private var fid = ""
    private var taskId = ""
    private var endAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val left = endAt - SystemClock.elapsedRealtime()
            if (left <= 0) { Toast.makeText(this@FaucetActivity, "The quest time is over", Toast.LENGTH_LONG).show(); finish(); return }
            timer.text = "Time left ${Chests.mmss(left)}"
            handler.postDelayed(this, 1000)
        }
    }

    private fun tv(size: Float, color: String, bold: Boolean = false) = TextView(this).apply {
        textSize = size; setTextColor(Color.parseColor(color)); gravity = Gravity.CENTER
        if (bold) setTypeface(null, Typeface.BOLD); setPadding(24, 16, 24, 16)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = Data.load(this)
        catalog = data.catalog
        fid = intent.getStringExtra("id") ?: ""
        taskId = intent.getStringExtra("taskId") ?: ""
        endAt = SystemClock.elapsedRealtime() + intent.getLongExtra("expiresIn", 0)
        val faucet = data.faucets.firstOrNull { it.id == fid }

        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Color.parseColor("#1C1F27")) }
        bar.addView(tv(15f, "#F1F3F7", true).apply { text = faucet?.name ?: fid; gravity = Gravity.START }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        timer = tv(13f, "#FFD54F")
        bar.addView(timer)
        bar.addView(tv(13f, "#64B5F6", true).apply { text = "Skip"; setOnClickListener { SkipDialog.show(this@FaucetActivity, taskId) { finish() } } })
        bar.addView(tv(13f, "#EF9A9A", true).apply {
            text = "Not working"
            setOnClickListener {
                Chests.blocked(this@FaucetActivity, taskId) { r ->
                    Toast.makeText(this@FaucetActivity, if (r != null) "Reported, thank you" else "Could not reach the server", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        })
        status = tv(13f, "#FFD54F").apply { text = "Claim on the faucet's page to finish the quest" }
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = catalog.allowPopup(fid)
            addJavascriptInterface(Bridge(), "App")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) { view.evaluateJavascript(pageScript(), null) }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#121418"))
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(web, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        web.loadUrl(catalog.claimUrl(fid).ifEmpty { faucet?.url ?: "" })
        handler.post(tick)
    }

    // Rules first, then a click listener that reports the claim button's click with the page's
    // path and the ids and classes around the button.
    private fun pageScript(): String {
        val sel = JSONObject.quote(catalog.claimSelector(fid))
        return "window.__rules=${Rules.asJson()};${Rules.R_JS}" +
            "document.addEventListener('click',function(e){var s=$sel,b=e.target.closest(s||'button,a,input');" +
            "if(!b||(!s&&!__R('claim','claim|collect|roll').test(b.innerText||b.value||'')))return;" +
            "var p='';for(var n=b;n;n=n.parentElement)p+=' '+(n.id||'')+' '+(n.className||'');" +
            "App.claim(location.pathname,p)},true);"
    }

    inner class Bridge {
        @JavascriptInterface fun claim(path: String, around: String) { runOnUiThread { onClaim(path, around) } }
    }

    private fun onClaim(path: String, around: String) {
        val p = path.lowercase().trimEnd('/')
        val near = around.lowercase()
        if (catalog.taskPaths(fid).any { p == it || p.startsWith("$it/") } || catalog.skipSections(fid).any { it in near }) {
            status.text = "That is not the faucet's claim. Claim on its main page."
            return
        }
        ClaimStore.markClaimed(this, fid, IntervalStore.get(this, fid) ?: catalog.intervalMin(fid))
        Remote.reportClaim(this, fid)
        status.text = "Checking your claim…"
        Chests.doneRetry(this, taskId) { r ->
            if (r?.optBoolean("counted") == true) {
                Toast.makeText(this, "Quest done!", Toast.LENGTH_SHORT).show()
                finish()
            } else status.text = when {
                r == null -> "Could not reach the server."
                r.has("error") -> "Not counted: ${r.optString("error")}"
                else -> "Not counted: ${r.optString("reason", "try again")}"
            }
        }
    }

    override fun onDestroy() { handler.removeCallbacks(tick); web.destroy(); super.onDestroy() }
}
