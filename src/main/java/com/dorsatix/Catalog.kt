/*
 * Reads per-faucet settings from a JSON object keyed by faucet id and falls back to fixed defaults
 * when a key or entry is missing. Task paths and skip sections try the faucet's entry first, then
 * a "_default" entry, then built-in lists. Event schedules, either fixed ISO ranges or weekly UTC
 * slots, are expanded into millisecond windows by one helper, which feeds the event label, the
 * live-id list and the eight-day start list. Visibility depends on whether any entry has a "show"
 * key, which is checked once at construction.
 */
package com.dorsatix

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class Catalog(private val root: JSONObject) {
    // New format: entries carry a "show" flag; if any entry has one, only
    // flagged entries are shown.
    private val newFormat: Boolean =
        root.keys().asSequence().any { root.optJSONObject(it)?.has("show") == true }

    fun needCaptcha(id: String) =
        root.optJSONObject(id)?.optBoolean("needCaptcha", false) ?: false
    fun allowPopup(id: String) =
        root.optJSONObject(id)?.optBoolean("allowPopup", false) ?: false
    fun multiCoin(id: String) =
        root.optJSONObject(id)?.optBoolean("multiCoin", false) ?: false
    /**
     * Unlike knownIntervalMin, a stored zero or negative value is returned as is; only a missing
     * key gives 60.
     */
    fun intervalMin(id: String) =
        root.optJSONObject(id)?.optInt("intervalMin", 60) ?: 60

    /** Payout interval if the catalog states a positive one. */
    fun knownIntervalMin(id: String): Int? =
        root.optJSONObject(id)?.optInt("intervalMin", 0)?.takeIf { it > 0 }
    fun claimUrl(id: String) =
        root.optJSONObject(id)?.optString("claimUrl", "") ?: ""
    fun refUrl(id: String) =
        root.optJSONObject(id)?.optString("ref", "") ?: ""

    private fun readTaskPaths(o: JSONObject?): List<String>? {
        val a = o?.optJSONArray("taskPaths") ?: return null
        return (0 until a.length()).map {
            var v = a.optString(it).trim()
            if ("://" in v) v = Uri.parse(v).path ?: ""
            v.lowercase().trimEnd('/')
        }.filter { it.startsWith("/") && it.length > 1 }.takeIf { it.isNotEmpty() }
    }

    /** Per-faucet (or default) task paths merged with the global rules and built-in defaults. */
    fun taskPaths(id: String): List<String> {
        val own = readTaskPaths(root.optJSONObject(id))
            ?: readTaskPaths(root.optJSONObject("_default")) ?: emptyList()
        // The faucet's own paths come first, and distinct keeps the first copy of each, so
        // duplicates from the rules or defaults do not change the order.
        return (own + Rules.taskPaths() + DEFAULT_TASK_PATHS).distinct()
    }

    // Event windows: explicit ISO start/end, or recurring days + hoursUtc lasting durationMin.
    private fun windows(e: JSONObject, now: Long, toDay: Int): List<LongArray> {
        val out = mutableListOf<LongArray>()
        if (e.has("days") && e.has("hoursUtc")) {
            val days = e.optJSONArray("days") ?: return out
            val hours = e.optJSONArray("hoursUtc") ?: return out
            // The duration is at least one minute and defaults to 60 minutes.
            val dur = maxOf(e.optInt("durationMin", 60), 1) * 60_000L
            val dayMs = 86_400_000L
            // This is the start of the current UTC day. The loop starts at yesterday so that a
            // slot still running past midnight is caught: hour 23 lasting 120 minutes covers 00:30
            // today.
            val base = now - now % dayMs
            for (d in -1..toDay) {
                val dayStart = base + d * dayMs
                val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = dayStart }
                // Calendar counts Sunday as 1, so the "days" values use 0 for Sunday through 6 for
                // Saturday.
                val dow = cal.get(Calendar.DAY_OF_WEEK) - 1
                var matches = false
                for (k in 0 until days.length()) if (days.optInt(k, -1) == dow) { matches = true; break }
                if (matches) for (k in 0 until hours.length()) {
                    // Hours are not range-checked, so 25 lands at 01:00 on the next day.
                    val st = dayStart + hours.optInt(k, 0) * 3_600_000L
                    out.add(longArrayOf(st, st + dur))
                }
            }
        } else {
            // If either bound fails to parse, the event yields no window.
            val st = parseIso(e.optString("start")) ?: return out
            val en = parseIso(e.optString("end")) ?: return out
            out.add(longArrayOf(st, en))
        }
        return out
    }

    /**
     * The first live window found returns at once, flagged true. Otherwise the earliest start
     * within 48 hours is returned, flagged false and formatted in the device's default time zone.
     * A null result means there are no events or none are near.
     */
    fun eventLabel(id: String, now: Long): Pair<String, Boolean>? {
        val arr = root.optJSONObject(id)?.optJSONArray("events") ?: return null
        var upStart = Long.MAX_VALUE
        var upText: String? = null
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            val text = e.optString("text").ifBlank { "Event" }
            for (w in windows(e, now, 2)) {
                if (now >= w[0] && now < w[1]) return "$text · live now" to true
                if (w[0] > now && w[0] - now <= 48 * 3_600_000L && w[0] < upStart) { upStart = w[0]; upText = text }
            }
        }
        val t = upText ?: return null
        val df = SimpleDateFormat("EEE HH:mm", Locale.ENGLISH)
        return "$t · ${df.format(Date(upStart))}" to false
    }

    fun liveIds(now: Long): List<String> {
        // Every key is tested, "_default" included, and each test expands all of that entry's
        // windows again.
        return root.keys().asSequence().filter { eventLabel(it, now)?.second == true }.toList()
    }

    /** (id, text, window-start) for events starting within 8 days, sorted by time. */
    fun upcomingStarts(now: Long): List<Triple<String, String, Long>> {
        val out = mutableListOf<Triple<String, String, Long>>()
        val horizon = 8 * 86_400_000L
        root.keys().forEach { id ->
            val arr = root.optJSONObject(id)?.optJSONArray("events") ?: return@forEach
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val text = e.optString("text").ifBlank { "Event" }
                for (w in windows(e, now, 8)) {
                    // Only starts strictly after now are kept, so windows that are already running
                    // are left out.
                    if (w[0] > now && w[0] - now <= horizon) out.add(Triple(id, text, w[0]))
                }
            }
        }
        return out.sortedBy { it.third }
    }

    private fun parseIso(v: String): Long? = try {
        // Fractional seconds are cut and "Z" is appended, so "…:00.500Z" becomes "…:00Z". Any
        // other string that does not end in a literal Z fails to parse and gives null.
        val x = if ("." in v) v.substringBefore('.') + "Z" else v
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(x)?.time
    } catch (e: Exception) { null }

    fun logo(id: String) = root.optJSONObject(id)?.optString("logo") ?: ""
    fun hidden(id: String) = root.optJSONObject(id)?.optBoolean("hidden", false) ?: false
    // New format shows only explicitly flagged faucets; old format shows all
    // except those marked hidden.
    fun shown(id: String) =
        if (newFormat) root.optJSONObject(id)?.optBoolean("show", false) == true
        else !hidden(id)

    companion object {
        val DEFAULT_SKIP_SECTIONS = listOf("subscription")
        val DEFAULT_TASK_PATHS = listOf("/ptc", "/youtube", "/yt", "/ads", "/surf", "/tasks", "/task", "/offerwall", "/videos")
    }

    private fun readSkipSections(o: JSONObject?): List<String>? {
        val a = o?.optJSONArray("skipSections") ?: return null
        // Unlike readTaskPaths, an array of only blank entries gives an empty list rather than
        // null, so the fallback to "_default" does not happen.
        return (0 until a.length()).map { a.optString(it).lowercase().trim() }.filter { it.isNotEmpty() }
    }

    fun skipSections(id: String): List<String> =
        readSkipSections(root.optJSONObject(id))
            ?: readSkipSections(root.optJSONObject("_default"))
            ?: DEFAULT_SKIP_SECTIONS

    /**
     * Explicit selector for this faucet's claim button, or empty if the catalog sets none.
     */
    fun claimSelector(id: String): String =
        root.optJSONObject(id)?.optString("claimButtonSelector", "") ?: ""
}
