package com.cyvizo.xcs.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/**
 * Record button: a long press asks the listener to start (it calls DoCallback.start once the
 * recording runs); the ring then fills over maxTime seconds, reporting each elapsed second.
 * Lifting the finger or reaching maxTime ends it with onRecordFinishedListener.
 */
class CircleProgressButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnEventListener {
        fun onLongClick(callback: DoCallback?)
        fun onTimeChange(currentTime: Int)
        fun onRecordFinishedListener()
    }

    interface DoCallback {
        fun start()
    }

    var maxTime = 60

    private var listener: OnEventListener? = null
    private var recording = false
    private var pressed = false
    private var seconds = 0
    private val handler = Handler(Looper.getMainLooper())

    private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#80FFFFFF") }
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF3B30")
        style = Paint.Style.STROKE
        strokeWidth = 12f
    }
    private val arcRect = RectF()

    private val tick = object : Runnable {
        override fun run() {
            if (!recording) return
            seconds++
            listener?.onTimeChange(seconds)
            invalidate()
            if (seconds >= maxTime) {
                finishRecord()
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    private val longPress = Runnable {
        listener?.onLongClick(object : DoCallback {
            override fun start() {
                if (!pressed) {
                    listener?.onRecordFinishedListener()
                    return
                }
                recording = true
                seconds = 0
                listener?.onTimeChange(0)
                handler.postDelayed(tick, 1000)
                invalidate()
            }
        })
    }

    fun setOnEventListener(listener: OnEventListener) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                handler.postDelayed(longPress, 500)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pressed = false
                handler.removeCallbacks(longPress)
                if (recording) finishRecord()
            }
        }
        return true
    }

    private fun finishRecord() {
        recording = false
        handler.removeCallbacks(tick)
        invalidate()
        listener?.onRecordFinishedListener()
    }

    /**
     * Stops the count without reporting a finish and shows the idle button.
     */
    fun onPause() {
        recording = false
        seconds = 0
        handler.removeCallbacks(longPress)
        handler.removeCallbacks(tick)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f - progressPaint.strokeWidth
        canvas.drawCircle(cx, cy, radius, outerPaint)
        canvas.drawCircle(cx, cy, radius * if (recording) 0.5f else 0.75f, innerPaint)
        if (recording) {
            arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
            canvas.drawArc(arcRect, -90f, 360f * seconds / maxTime, false, progressPaint)
        }
    }
}
