/*
 * Draws five rounded red bars whose heights follow the volume given to setVolume. start and stop
 * switch the animation on and off. Each draw while running advances phase, so bar heights shift
 * between frames, but a new frame is requested only by setVolume, start or stop.
 */
package com.cyvizo.mbservice.cognitive

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Bars that bounce with the microphone volume (0 to 10) while started.
 */
class VolumeView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private val barCount = 5
    private val paint = Paint().apply {
        color = Color.RED
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private var volume = 0
    private var isRunning = false
    private var phase = 0

    fun setVolume(volume: Int) {
        this.volume = volume.coerceIn(0, 10)
        if (isRunning) invalidate()
    }

    fun start() {
        isRunning = true
        invalidate()
    }

    fun stop() {
        isRunning = false
        volume = 0
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val slot = width.toFloat() / barCount
        val barWidth = slot / 2
        for (i in 0 until barCount) {
            // The middle bars reach higher than the outer ones, and the heights shift each frame.
            val weight = 1f - Math.abs(i - barCount / 2) * 0.25f
            val bounce = if (isRunning) ((i + phase) % 3) / 10f else 0f
            // Volume 5 at the middle bar, weight 1, with bounce 0.2 gives 0.7 of the height;
            // levels are clamped to 0.1 through 1, and stopped bars rest at 0.1.
            val level = if (isRunning) (volume / 10f * weight + bounce).coerceIn(0.1f, 1f) else 0.1f
            val barHeight = height * level
            // Each bar is half its slot wide and centred in it, and top centres it vertically.
            val left = slot * i + (slot - barWidth) / 2
            val top = (height - barHeight) / 2
            canvas.drawRoundRect(RectF(left, top, left + barWidth, top + barHeight), barWidth / 2, barWidth / 2, paint)
        }
        if (isRunning) {
            phase++
        }
    }
}
