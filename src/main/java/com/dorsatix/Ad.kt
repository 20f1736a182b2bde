package com.dorsatix

/** Ad content from ads.json: text, image url and click-through link. */
data class Ad(val text: String, val image: String, val link: String)
