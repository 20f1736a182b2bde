/*
 * Stores a boolean flag per id in the private "accounts" shared preferences.
 */
package com.dorsatix

import android.content.Context

object AccountStore {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE)
    /**
     * Ids never set read as false.
     */
    fun has(ctx: Context, id: String) = prefs(ctx).getBoolean("has_$id", false)
    fun set(ctx: Context, id: String, value: Boolean) {
        prefs(ctx).edit().putBoolean("has_$id", value).apply()
    }
}
