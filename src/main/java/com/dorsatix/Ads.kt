/*
 * Builds the ad config from Data.readRemote's ads.json, or from the bundled asset when that
 * returns null, or from an empty object if the asset fails.
 */
package com.dorsatix

import android.content.Context
import org.json.JSONObject

/** Ad config: a pinned banner card plus an in-list ad. */
class Ads(
    val banner: Ad?,
    val inList: Ad?,
    /** Interval for in-list ad slots (at least 3). */
    val every: Int
) {
    companion object {
        private fun ad(o: JSONObject?): Ad? {
            if (o == null) return null
            val a = Ad(o.optString("text"), o.optString("image"), o.optString("link"))
            // Entries with empty text and image become null, whatever their link.
            return if (a.text.isEmpty() && a.image.isEmpty()) null else a
        }
        fun load(ctx: Context): Ads {
            val o = Data.readRemote(ctx, "ads.json")
                ?: runCatching { JSONObject(ctx.assets.open("ads.json").bufferedReader().use { it.readText() }) }
                    .getOrDefault(JSONObject())
            // A missing inListEvery defaults to 8; values below 3, such as 1, become 3.
            return Ads(ad(o.optJSONObject("banner")), ad(o.optJSONObject("inList")),
                o.optInt("inListEvery", 8).coerceAtLeast(3))
        }
    }
}
