package com.dorsatix

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.net.URL

/** Renders a native ad: inline text + image, whole card tappable to the link.
 *  Images are cached in memory. */
object AdView {
    /**
     * LruCache without a sizeOf override counts entries, so this holds up to 64 bitmaps whatever
     * their size.
     */
    private val cache = object : LruCache<String, Bitmap>(64) {}
    private val main = Handler(Looper.getMainLooper())

    /** Fetch + cache an image into the view. */
    fun loadImage(url: String, iv: ImageView) {
        // The tag records the latest url asked for; a late download for an earlier url fails the
        // tag check and is dropped.
        iv.tag = url
        cache.get(url)?.let { iv.setImageBitmap(it); iv.visibility = View.VISIBLE; return }
        // Download and decode run off the main thread; the view is only touched through the
        // main-looper handler.
        Thread {
            try {
                val bmp = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                if (bmp != null) { cache.put(url, bmp)
                    main.post { if (iv.tag == url) { iv.setImageBitmap(bmp); iv.visibility = View.VISIBLE } } }
            } catch (_: Exception) { /* no image */ }
        }.start()
    }

    /** Logo with fallback urls, tried in order.
     *  Bitmaps are cached in memory and on disk; images 16px wide or less are
     *  rejected unless trusted. */
    fun loadLogo(ctx: Context, urls: List<String>, iv: ImageView, trustFirst: Boolean = false) {
        if (urls.isEmpty()) return
        val key = urls.first()
        iv.tag = key
        cache.get(key)?.let { iv.setImageBitmap(it); iv.visibility = View.VISIBLE; return }
        val dir = java.io.File(ctx.cacheDir, "logos").apply { mkdirs() }
        // The file name comes only from the first url, so an image fetched from a fallback url is
        // stored under it too.
        val disk = java.io.File(dir, "l" + key.hashCode())
        Thread {
            // A decodable disk copy skips every download and is not width-checked.
            var bmp = if (disk.exists()) BitmapFactory.decodeFile(disk.path) else null
            if (bmp == null) for (u in urls) {
                val b = try { URL(u).openStream().use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                // Small images are skipped, except the first url when trustFirst is set.
                if (b != null && (b.width > 16 || (trustFirst && u == urls.first()))) {
                    bmp = b
                    // A failed disk write is ignored; the bitmap is still memory-cached and shown.
                    try { java.io.FileOutputStream(disk).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } } catch (_: Exception) {}
                    break
                }
            }
            // Copied to a val so the posted lambda captures a fixed non-null bitmap.
            if (bmp != null) { val ok = bmp
                cache.put(key, ok)
                main.post { if (iv.tag == key) { iv.setImageBitmap(ok); iv.visibility = View.VISIBLE } } }
        }.start()
    }

    fun bind(root: View, ad: Ad) {
        val iv = root.findViewById<ImageView>(R.id.adImage)
        val tv = root.findViewById<TextView>(R.id.adText)
        // Only https image urls are loaded; anything else hides the image.
        if (ad.image.startsWith("https://")) { iv.visibility = View.VISIBLE; loadImage(ad.image, iv) }
        else iv.visibility = View.GONE
        tv.text = ad.text; tv.visibility = if (ad.text.isEmpty()) View.GONE else View.VISIBLE
        root.setOnClickListener {
            // A non-https link makes the tap do nothing.
            if (ad.link.startsWith("https://"))
                root.context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(ad.link)))
        }
    }

    /** Bind the pinned card if the config has one; otherwise hide it. */
    fun bindBanner(root: View, ads: Ads) {
        val box = root.findViewById<View>(R.id.adBanner)
        val ad = ads.banner
        if (ad == null) { box.visibility = View.GONE; return }
        box.visibility = View.VISIBLE
        bind(box, ad)
    }
}
