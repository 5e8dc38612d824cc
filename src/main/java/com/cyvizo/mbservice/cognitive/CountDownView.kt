/*
 * Shows a circular countdown: a translucent disc, a white ring, a shaded sector that shrinks as
 * time runs out, and the whole seconds remaining. start replaces any running TimerTask and resets
 * the angle and seconds. It builds a listener whose ticks update both and redraw. On finish it
 * hides the view only when ticks are still valid, but always reports the key to the caller's
 * listener.
 */
package com.cyvizo.mbservice.cognitive

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.floor

class CountDownView (context: Context?, attributeSet: AttributeSet) : View(context, attributeSet) {

    private var secondsLeft = 0
    private var task: TimerTask? = null
    private var currentAngle = 0f
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        var rectF = RectF() // RectF 为一个矩形，ARC 需要这个矩形的内切圆来绘制弧
        rectF.left = 0f
        rectF.top = 0f
        rectF.right = width.toFloat()
        rectF.bottom = height.toFloat()
        var discPaint = Paint()
        discPaint.setStyle(Paint.Style.FILL)
        discPaint.color = Color.argb(76, 0, 0, 0)
        discPaint.isAntiAlias = true
        // A full 360° sweep with useCenter fills the whole oval, giving the background disc.
        canvas.drawArc(rectF, 0f, 360f, true, discPaint)
        // The ring's stroke is 4% of the width; since strokes straddle their path, insetting by
        // half of it keeps the ring inside the view, e.g. width 200 gives an 8 px stroke inset by
        // 4 px.
        val borderWidth = 0.04f
        // 内切圆
        rectF.inset(width.toFloat() * borderWidth / 2, width.toFloat() * borderWidth / 2)
        // 1. 绘制一个圆圈
        var ringPaint = Paint()
        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeWidth = width.toFloat() * borderWidth
        ringPaint.color = Color.WHITE
        ringPaint.isAntiAlias = true
        canvas.drawArc(rectF, 0f, 360f, true, ringPaint)
        rectF = RectF() // RectF 为一个矩形，ARC 需要这个矩形的内切圆来绘制弧
        // Inset by a full border width so the shaded sector sits inside the ring.
        rectF.left = 0f + width.toFloat() * borderWidth
        rectF.top = 0f + width.toFloat() * borderWidth
        rectF.right = width.toFloat() - width.toFloat() * borderWidth
        rectF.bottom = height.toFloat() - width.toFloat() * borderWidth
        // 2. 绘制一个阴影圆
        var sectorPaint = Paint()
        sectorPaint.style = Paint.Style.FILL // 充满
        sectorPaint.color = Color.argb(59, 0, 0, 0)
        sectorPaint.isAntiAlias = true
        // Rotating −90° moves angle 0 to the top and the negative sweep runs counter-clockwise;
        // rotating back keeps the text upright.
        canvas.rotate(-90f, width / 2f, height / 2f)
        canvas.drawArc(rectF, 0f, -currentAngle, true, sectorPaint)
        canvas.rotate(90f, width / 2f, height / 2f)
        val paintText = Paint()
        paintText.isAntiAlias = true
        paintText.color = Color.WHITE
        paintText.style = Paint.Style.FILL
        paintText.setTextSize(width / 2f)
        val rectText = Rect()
        // Measures the text so it can be centred: x subtracts the bounds' left offset and half its
        // width, and the baseline sits half the text height below centre.
        paintText.getTextBounds("$secondsLeft", 0, "${secondsLeft}".length, rectText)
        // Nothing is drawn at zero, which is the initial value before start.
        if (secondsLeft > 0) {
            canvas.drawText("$secondsLeft",
                    width / 2f - rectText.left - rectText.width() / 2,
                    rectText.height() / 2f + height / 2f,
                    paintText)
        }
    }

    fun start(key: String, duration: Int, onCountDownFinishListener: OnCountDownFinishListener) {
        visibility = View.VISIBLE
        // Calls invalidateTick on the previous task, if any, before it is replaced.
        task?.invalidateTick()
        secondsLeft = duration
        currentAngle = 360f
        task = TimerTask(duration * 1000L,
                object : OnTimerListener {
                    override fun onTick(millisUntilFinished: Long) {
                        // Shrinks linearly with elapsed time, e.g. duration 10 with 2500 ms left:
                        // 7500 / 10000 × 360 = 270 elapsed, so 90° remains.
                        currentAngle = 360f - (duration * 1000f - millisUntilFinished) / (duration * 1000) * 360f
                        // Rounds up to whole seconds, e.g. 2500 ms gives floor(2.5) + 1 = 3, so
                        // the label reads 3 from 3000 ms down to 2000 ms.
                        secondsLeft = floor(millisUntilFinished / 1000.0).toInt() + 1
                        invalidate()
                    }

                    override fun onFinish(isTickValid: Boolean) {
                        if (isTickValid) {
                            currentAngle = 0f
                            invalidate()
                            visibility = View.INVISIBLE
                        }
                        // Reported whether or not ticks were valid, so the caller hears about
                        // every finished task.
                        onCountDownFinishListener.onCountDownFinished(key)
                    }

                })
        task!!.start()
    }
}
