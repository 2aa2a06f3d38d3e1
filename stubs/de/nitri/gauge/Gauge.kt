/*
 * Stand-in for the de.nitri.gauge library, which no registry here serves: a plain dial with the one
 * member the app calls, moveToValue, and a needle drawn at that value.
 */
package de.nitri.gauge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class Gauge(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** Full scale of the dial; the needle sweeps a half circle from 0 to this. */
    private val maxValue = 10000f

    private var value = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 8f }

    /** Like any view, it is moved on the UI thread. */
    fun moveToValue(value: Float) {
        this.value = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height * 0.9f
        val radius = min(cx, cy) * 0.9f
        paint.color = Color.LTGRAY
        canvas.drawCircle(cx, cy, radius, paint)
        val angle = Math.PI * (1 - value.coerceIn(0f, maxValue) / maxValue)
        paint.color = Color.RED
        canvas.drawLine(cx, cy, cx + radius * cos(angle).toFloat(), cy - radius * sin(angle).toFloat(), paint)
    }
}
