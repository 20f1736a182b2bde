package com.dorsatix

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

// Streak progress bar: fixed-width segments sized for ~10 across. The window
// starts at day 1 and, once past day 5, advances with the total so the current
// day stays fifth from the left. Reached segments fill green; reward days show a
// tier-colored chest. When the window advances by one, the segments slide left.
class SegBar(ctx: Context) : View(ctx) {
    var total = 0
    var marks: Map<Int, Int> = emptyMap()   // day -> chest tier (1..5)
    private var slide = 0f
    private val tierColor = intArrayOf(0, Color.parseColor("#66BB6A"), Color.parseColor("#42A5F5"),
                                       Color.parseColor("#AB47BC"), Color.parseColor("#FFA726"), Color.parseColor("#EF5350"))

    private val d = ctx.resources.displayMetrics.density
    private val pt = Paint(Paint.ANTI_ALIAS_FLAG)
    private val on = Color.parseColor("#4CAF50")
    private val off = Color.parseColor("#2A2F3A")

    private var glow = 1f                   // pulse alpha for the current-day outline, 0.35..1
    private val chestOn: Bitmap = BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_reward_chest).let { src ->
        val s = (22 * d).toInt(); Bitmap.createScaledBitmap(src, s, s, true)
    }
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 150 }
    private val anim = ValueAnimator.ofFloat(1f, 0f).apply { duration = 450; addUpdateListener { slide = it.animatedValue as Float; invalidate() } }
    private val pulse = ValueAnimator.ofFloat(0.35f, 1f).apply {
        duration = 800; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
        addUpdateListener { glow = it.animatedValue as Float; invalidate() }
    }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); pulse.start() }
    override fun onDetachedFromWindow() { pulse.cancel(); anim.cancel(); super.onDetachedFromWindow() }

    fun set(newTotal: Int, m: Map<Int, Int>) {
        val shifted = newTotal == total + 1 && width > 0 && first(newTotal) > first(total)
        total = newTotal; marks = m
        if (shifted) anim.start() else invalidate()
    }

    private fun first(t: Int) = maxOf(1, t - 4)   // leftmost of the rolling window

    override fun onDraw(c: Canvas) {
        val gap = 3 * d; val padL = 8 * d; val padR = 8 * d
        val segW = (width - padL - padR - gap * 9) / 10    // fixed ~width for ~10 across
        val stride = segW + gap
        val labelY = 13 * d; val segTop = 26 * d; val segBottom = 34 * d

        for (i in -1..10) {                 // -1 and 10 cover segments partly visible while sliding
            val idx = first(total) + i
            if (idx < 1) continue
            val x = padL + i * stride + slide * stride
            if (x + segW < 0 || x > width) continue
            val done = idx <= total
            pt.style = Paint.Style.FILL; pt.color = if (done) on else off
            c.drawRoundRect(x, segTop, x + segW, segBottom, 2.5f * d, 2.5f * d, pt)
            if (idx == total) {            // show the current day
                pt.style = Paint.Style.STROKE; pt.strokeWidth = 1.6f * d
                pt.color = Color.argb((glow * 255).toInt(), 0xA5, 0xD6, 0xA7)
                c.drawRoundRect(x - 1.5f * d, segTop - 1.5f * d, x + segW + 1.5f * d, segBottom + 1.5f * d, 3.5f * d, 3.5f * d, pt)
            }
            marks[idx]?.let { tier ->      // chest icon on tinted background, above the segment
                val cx = x + segW / 2
                pt.style = Paint.Style.FILL; pt.color = tierColor[tier.coerceIn(1, 5)]; pt.alpha = if (done) 255 else 120
                c.drawCircle(cx, labelY, 12 * d, pt)
                c.drawBitmap(chestOn, cx - chestOn.width / 2f, 2 * d, if (done) null else dimPaint)
                pt.alpha = 255
                if (!done) {             // tint the unreached reward segment with its tier color
                    pt.color = tierColor[tier.coerceIn(1, 5)]
                    pt.style = Paint.Style.FILL; pt.alpha = 110
                    c.drawRoundRect(x, segTop, x + segW, segBottom, 2.5f * d, 2.5f * d, pt); pt.alpha = 255
                }
            }
        }
    }
    override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(MeasureSpec.getSize(w), (38 * d).toInt())
}
