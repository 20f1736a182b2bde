/*
 * Runs a two-tab screen: tab 0 shows a chest card ticked every second, and tab 1 shows a grid of
 * collection cards built from chest state. onCreate blocks screenshots, loads Data, asks for
 * notification and exact-alarm permissions, then calls EventNotifier.sync, sets the version status
 * and binds the banner. A long press on the status fetches a JSON file off the main thread and
 * hands its apkUrl to Updater.prompt. onResume installs the Chests.onChange callback and starts
 * the tick loop, and onPause clears both, so neither runs while the screen is hidden. Each
 * Remote.sync result either recreates the activity or redraws the status.
 */
package com.dorsatix

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.net.URL

class MainActivity : AppCompatActivity() {
    private lateinit var chestCard: ChestCard
    private lateinit var data: Data
    /**
     * Holds the current tab, 0 for the chest card and 1 for the collection. The Chests.state
     * callback checks it so that a late reply does not rebuild a hidden list.
     */
    private var tab = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms. onPause removes it and onResume posts it again, so
     * ChestCard.tick runs about once a second only while the activity is in front.
     */
    private val tick = object : Runnable {
        override fun run() { chestCard.tick(); handler.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        ) // stops screenshots
        setContentView(R.layout.activity_main)

        data = Data.load(this)

        findViewById<TextView>(R.id.status).setOnLongClickListener {
            Toast.makeText(this, "Getting Claim Loop…", Toast.LENGTH_SHORT).show()
            // The network read runs on a plain thread because it cannot run on the main thread.
            // Both outcomes return to the UI through runOnUiThread.
            Thread {
                try {
                    val conn = URL(
                        "https://raw.githubusercontent.com/example-dev/faucet-app-releases/main/data/loop-version.json?t=${System.currentTimeMillis()}"
                    ).openConnection()
                    conn.connectTimeout = 7000; conn.readTimeout = 10000
                    // A timeout, bad JSON or a missing apkUrl (getString throws) all fall to the
                    // catch and show the toast. versionName uses optString, so leaving it out does
                    // not fail.
                    val o = JSONObject(conn.getInputStream().bufferedReader().use { it.readText() })
                    val apkUrl = o.getString("apkUrl")
                    runOnUiThread { Updater.prompt(this, "Claim Loop ${o.optString("versionName")}", apkUrl) }
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(this, "Could not reach the server", Toast.LENGTH_LONG).show() }
                }
            }.start()
            // Returning true consumes the long press.
            true
        }
        askEventPermissions()
        EventNotifier.sync(this, data)
        updateStatus()

        val ads = Ads.load(this)
        AdView.bindBanner(findViewById(android.R.id.content), ads)

        chestCard = ChestCard(this, findViewById(R.id.chestCard))

        findViewById<TextView>(R.id.btnQuest).setOnClickListener { showTab(0) }
        findViewById<TextView>(R.id.btnCollection).setOnClickListener { showTab(1) }

        showTab(0)
    }

    // Android 13+ needs a runtime permission to post notifications.
    private fun askEventPermissions() {
        // The "events" preferences hold the askedExact flag, so the exact-alarm settings screen is
        // opened at most once.
        val prefs = getSharedPreferences("events", MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Android 12+: ask once to allow exact alarms.
        if (Build.VERSION.SDK_INT >= 31 && !prefs.getBoolean("askedExact", false)) {
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Only runs when exact alarms are not already allowed. The flag is saved before
            // startActivity, so a failed launch is not retried.
            if (!am.canScheduleExactAlarms()) {
                prefs.edit().putBoolean("askedExact", true).apply()
                try {
                    startActivity(
                        Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                            .setData(Uri.parse("package:$packageName"))
                    )
                } catch (e: Exception) { }
            }
        }
    }

    // Shows the installed version; tapping it prompts a newer app if one exists, else syncs again
    fun updateStatus() {
        val st = findViewById<TextView>(R.id.status)
        val ver = packageManager.getPackageInfo(packageName, 0).versionName
        // A non-null result is a pair: first serves as the label and the skip key, and second is
        // passed to Updater.prompt.
        val upd = Remote.newerApp(this)
        if (upd != null) {
            st.text = "v$ver"
            st.setTextColor(Color.parseColor("#8B93A1"))
            st.setOnClickListener { Updater.prompt(this, upd.first, upd.second) }
            // Tapping the status always prompts. The automatic prompt is shown only when
            // Updater.skipped reports this version as not skipped.
            if (!Updater.skipped(this, upd.first)) Updater.prompt(this, upd.first, upd.second)
        } else {
            st.text = "v$ver"
            st.setTextColor(Color.parseColor("#8B93A1"))
            // A manual sync passes true. If anything changed, the whole screen is recreated;
            // otherwise the status is redrawn, which may now find a newer app.
            st.setOnClickListener { Remote.sync(this, true) { changed ->
                if (changed) recreate() else updateStatus() } }
        }
    }

    private fun showTab(t: Int) {
        tab = t
        findViewById<View>(R.id.chestCard).visibility = if (t == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.collection).visibility = if (t == 1) View.VISIBLE else View.GONE
        val on = Color.parseColor("#64B5F6"); val off = Color.parseColor("#8B93A1")
        // Pairs each button id with its tab index, so only the selected button gets the blue
        // colour, tint and bold type.
        for ((id, i) in listOf(R.id.btnQuest to 0, R.id.btnCollection to 1)) {
            val v = findViewById<TextView>(id); val sel = i == t
            v.setTextColor(if (sel) on else off)
            v.compoundDrawableTintList = ColorStateList.valueOf(if (sel) on else off)
            v.setTypeface(null, if (sel) Typeface.BOLD else Typeface.NORMAL)
        }
        if (t == 1) {
            // Draws the saved state at once, then redraws only if a fresh state without an "error"
            // key arrives while tab 1 is still shown.
            buildCollection(Chests.saved(this))            // saved state first
            Chests.state(this) { s ->                      // rebuild when fresh state arrives
                if (s != null && !s.has("error") && tab == 1) buildCollection(s)
            }
        }
    }

    private fun buildCollection(s: JSONObject?) {
        val list = findViewById<LinearLayout>(R.id.collectionList); list.removeAllViews()
        // The form reached sets the card count. A null state or a missing key gives 1, and a value
        // below 1 leaves the list empty.
        val reached = s?.optInt("form", 1) ?: 1
        val density = resources.displayMetrics.density
        val cols = 3
        // Subtracts two 8 dp column gaps plus 24 dp, then splits the rest in three. Example: at
        // 1080 px width and density 2.75, 40 dp is 110 px, and (1080 − 110) / 3 gives 323 px per
        // card.
        val cardSize = ((resources.displayMetrics.widthPixels - ((cols - 1) * 8 + 24) * density) / cols).toInt()
        var row: LinearLayout? = null
        for (f in 1..reached) {
            // Starts a new row before forms 1, 4, 7 and so on.
            if ((f - 1) % cols == 0) {
                row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                list.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (8 * density).toInt() })
            }
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setBackgroundResource(R.drawable.card_bg)
                setPadding((4 * density).toInt(), (6 * density).toInt(), (4 * density).toInt(), (6 * density).toInt())
            }
            val img = CoinView(this).apply { setWatermark(false) }
            // The square image is 8 dp smaller than the card, matching the card's 4 dp padding on
            // each side.
            card.addView(img, LinearLayout.LayoutParams(cardSize - (8 * density).toInt(), cardSize - (8 * density).toInt()))
            // Form 1 is labelled "Lv 1" and later forms count by tens: form 2 is "Lv 10" and form
            // 5 is "Lv 40".
            val name = if (f == 1) "Lv 1" else "Lv ${(f - 1) * 10}"
            card.addView(TextView(this).apply {
                text = name; setTextColor(Color.WHITE); textSize = 12f
                setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))

            val dl = TextView(this).apply {
                text = "\u2b07 Download"
                setTextColor(Color.parseColor("#1C1F27"))
                textSize = 10f; gravity = Gravity.CENTER
                setTypeface(null, Typeface.BOLD)
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#FFB74D"))
                    cornerRadius = 12 * density
                }
                setPadding((8 * density).toInt(), (3 * density).toInt(), (8 * density).toInt(), (3 * density).toInt())
                // The button only shows a toast.
                setOnClickListener {
                    Toast.makeText(this@MainActivity, "Download is not open yet", Toast.LENGTH_SHORT).show()
                }
            }
            card.addView(dl, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = (4 * density).toInt() })
            // row is never null here, because form 1 always creates a row first.
            row!!.addView(card, LinearLayout.LayoutParams(cardSize, WRAP_CONTENT).apply {
                // Only the second and third columns get the 8 dp start margin, which matches the
                // gaps counted in cardSize.
                if ((f - 1) % cols > 0) marginStart = (8 * density).toInt()
            })

            // load form art; the current form passes its image version from the chest state
            Chests.image(this, f, if (f == reached) s?.optString("imgv") else null) { b ->
                if (b != null) img.setImageBitmap(b)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes at once, since onChange was cleared while the screen was paused.
        chestCard.refresh()
        // refresh the chest card whenever the chest state changes
        Chests.onChange = { chestCard.refresh() }
        // Syncs on every resume. A change recreates the screen, and no change just redraws the
        // status.
        Remote.sync(this) { changed -> if (changed) recreate() else updateStatus() }
        handler.post(tick)
    }

    /**
     * Resets Updater and clears ChestOpener.showing before the activity goes away.
     */
    override fun onDestroy() { Updater.reset(); ChestOpener.showing = false; super.onDestroy() }

    /**
     * Clears onChange and stops the tick before pausing, so chest updates and ticks no longer
     * reach the card.
     */
    override fun onPause() { Chests.onChange = null; handler.removeCallbacks(tick); super.onPause() }
}
