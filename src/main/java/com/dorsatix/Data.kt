package com.dorsatix

import android.content.Context
import java.io.File
import org.json.JSONObject

/** The app's data, read from the files that Remote.sync caches under filesDir/remote. */
class Data(val catalog: Catalog, val faucets: List<Faucet>) {
    companion object {
        /** The cached file's JSON object, or null when it is missing or does not parse. */
        fun readRemote(ctx: Context, name: String): JSONObject? =
            try { JSONObject(File(File(ctx.filesDir, "remote"), name).readText()) } catch (e: Exception) { null }

        // stats.json maps each faucet id to its record; the logo comes from the catalog.
        fun load(ctx: Context): Data {
            val catalog = Catalog(readRemote(ctx, "catalog.json") ?: JSONObject())
            Rules.apply(readRemote(ctx, "rules.json"))
            val stats = readRemote(ctx, "stats.json") ?: JSONObject()
            val faucets = stats.keys().asSequence().mapNotNull { id ->
                val o = stats.optJSONObject(id) ?: return@mapNotNull null
                val usd = o.optJSONObject("usd")
                Faucet(id, o.optString("name", id), o.optString("url"), o.optInt("health"),
                    o.optDouble("ratings", 0.0), o.optInt("usersPaid"),
                    usd?.keys()?.asSequence()?.associateWith { usd.optDouble(it) } ?: emptyMap(),
                    catalog.logo(id))
            }.toList()
            return Data(catalog, faucets)
        }
    }
}
