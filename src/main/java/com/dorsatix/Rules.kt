package com.dorsatix

import org.json.JSONObject

// Holds the remotely supplied rules.json and exposes it to the page scripts
// and to the task-path check.
object Rules {
    @Volatile private var json: JSONObject = JSONObject()
    fun apply(o: JSONObject?) { json = o ?: JSONObject() }
    fun asJson() = json.toString()

    /**
     * Defines window.__R(key, default): builds a case-insensitive RegExp from
     * the rule in window.__rules, or from the default when the rule is missing
     * or not a valid pattern.
     */
    const val R_JS = "var __R=window.__R||function(k,d){try{var v=window.__rules&&window.__rules[k];return new RegExp(v||d,'i')}catch(e){return new RegExp(d,'i')}};window.__R=__R;"

    // Reads the current rules.json taskPaths. Normalizes (trim/lowercase/strip
    // trailing slash), keeps only entries starting with "/", and falls back to
    // the defaults when the list is missing or ends up empty.
    fun taskPaths(): List<String> {
        val arr = json.optJSONArray("taskPaths") ?: return Catalog.DEFAULT_TASK_PATHS
        val out = (0 until arr.length()).map { arr.optString(it).trim().lowercase().trimEnd('/') }
            .filter { it.startsWith("/") && it.length > 1 }
        return out.ifEmpty { Catalog.DEFAULT_TASK_PATHS }
    }
}
