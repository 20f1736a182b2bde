package com.dorsatix

import android.content.Context
import android.content.SharedPreferences

// Per-faucet cooldown persistence, stored as wall-clock end times:
// remaining time = next - now.
object ClaimStore {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("claims", Context.MODE_PRIVATE)

    /** Remaining cooldown in ms for this faucet (0 = free). */
    fun remainingMs(ctx: Context, id: String): Long {
        // A missing key reads as 0, which gives 0 remaining (free).
        val next = prefs(ctx).getLong("next_$id", 0L)
        // Never negative once the end time has passed.
        return (next - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    /** Persist: this faucet stays disabled until `ms` from now. */
    fun markUntil(ctx: Context, id: String, ms: Long) {
        // Stored as a wall-clock end time, so changing the device clock shifts the remaining time.
        prefs(ctx).edit().putLong("next_$id", System.currentTimeMillis() + ms).apply()
    }

    /** Mark a faucet as claimed; it stays blocked for `intervalMin` minutes. */
    fun markClaimed(ctx: Context, id: String, intervalMin: Int) {
        // The Long literal keeps the product from overflowing Int. For example, 30 min gives
        // 1_800_000 ms.
        val next = System.currentTimeMillis() + intervalMin * 60_000L
        prefs(ctx).edit().putLong("next_$id", next).apply()
    }
}
