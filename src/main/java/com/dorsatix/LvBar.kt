/*
 * Custom view that draws a centred level label over a rounded experience bar filled by exp divided
 * by need. Callers change the values through set, which triggers a redraw, and onDraw reuses one
 * Paint, resetting style, colour and size before each shape.
 */
package com.dorsatix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.max

// Level bar: "LV n" above a progress bar labelled "Exp a/b".
class LvBar(ctx: Context) : View(ctx) {
    var level = 0
    var exp = 0
    var need = 3
    private val density = ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Clamping need to at least one keeps the fill fraction in onDraw from dividing by zero.
     */
    fun set(l: Int, e: Int, n: Int) { level = l; exp = e; need = n.coerceAtLeast(1); invalidate() }

    /**
     * Draws the text twice at the same spot, dark stroke then white fill, giving an outline.
     */
    private fun outlined(c: Canvas, t: String, x: Float, y: Float) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.4f * density
        paint.color = Color.argb(200, 20, 20, 28); c.drawText(t, x, y, paint)
        paint.style = Paint.Style.FILL; paint.color = Color.WHITE; c.drawText(t, x, y, paint)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.textSize = 22f * density
        outlined(c, "LV $level", w / 2f, 22f * density)

        // "Exp a/b" bar — the level bar stays white whatever the level.
        val top = 30f * density; val h = 11f * density
        val x0 = w / 2f - 52f * density; val x1 = w / 2f + 52f * density
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(80, 255, 255, 255)
        c.drawRoundRect(x0, top, x1, top + h, h / 2f, h / 2f, paint)
        // For example, exp 5 of need 3 clamps to 1.0 and a full bar, and negative exp clamps to
        // zero, so no fill is drawn.
        val frac = (exp.toFloat() / need).coerceIn(0f, 1f)
        if (frac > 0f) {
            paint.color = Color.WHITE
            // The fill is at least one bar height wide so its rounded ends stay whole: on the
            // 104dp track, exp 1 of 20 gives 5.2dp, raised to 11dp.
            c.drawRoundRect(x0, top, x0 + max(h, (x1 - x0) * frac), top + h, h / 2f, h / 2f, paint)
        }
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f * density
        paint.color = Color.WHITE
        c.drawRoundRect(x0, top, x1, top + h, h / 2f, h / 2f, paint)
        paint.textSize = 8.5f * density
        outlined(c, "Exp $exp/$need", (x0 + x1) / 2f, top + h / 2f + 3f * density)
    }
}
