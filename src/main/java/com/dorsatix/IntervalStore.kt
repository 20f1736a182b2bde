package com.dorsatix

import android.content.Context
import android.content.SharedPreferences

// Learned claim interval per faucet, in minutes, persisted in shared preferences.
object IntervalStore {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("intervals", Context.MODE_PRIVATE)

    /**
     * 0 is never stored, so it maps to null.
     */
    fun get(ctx: Context, id: String): Int? = prefs(ctx).getInt("m_$id", 0).takeIf { it > 0 }

    fun learn(ctx: Context, id: String, minutes: Int) {
        // Values outside 1..1440 minutes are ignored, keeping any earlier interval.
        if (minutes in 1..1440) prefs(ctx).edit().putInt("m_$id", minutes).apply()
    }
}
