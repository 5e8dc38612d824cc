/*
 * Draws a bar strip of amplitudes where the newest value is at the left and older values shift
 * right. feedAmplitude clamps each value and inserts it at index 0. It trims the list to fit and,
 * while isContinuous is false, keeps one marker value at the end. It then blocks further input
 * until draw has run. draw lays out one slot per entry and centres each bar vertically, with
 * height proportional to its value.
 */
package com.cyvizo.mbservice.cognitive

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class ContinuousWaveView (context: Context) : View(context) {

    /**
     * public API implement ===================================================================
     */
    fun feedAmplitude(amplitude: Double) {
        // Input is also dropped while a redraw is pending, so at most one value enters per frame;
        // draw clears the flag.
        if (amplitude < 0 || isWaitingForDrawing) return
        // Raises small values to 0.12 so silence still shows a short bar, e.g. 0.03 becomes 0.12.
        val clamped = if (amplitude > 0.12) amplitude else 0.12
        // if continuous, move past data a bar width back, if not continuous, delete header bar
        if (!isContinuous && amplitudeData.size > 0) {
            // In this mode the last entry is the marker added by the previous call, so removing it
            // keeps exactly one marker.
            amplitudeData.removeAt(amplitudeData.size - 1)
        }
        // delete tail bar
        if (amplitudeData.size == barCountMax) {
            amplitudeData.removeAt(barCountMax - 1)
        }
        // add this new data
        amplitudeData.add(0, clamped)
        if (!isContinuous) {
            // After the insert the list can reach barCountMax; trimming twice then appending the
            // marker caps it at barCountMax - 1, e.g. 80 → 79 → 78 → 79, which matches draw's loop
            // bound.
            if (amplitudeData.size == barCountMax) amplitudeData.removeAt(barCountMax - 1)
            if (amplitudeData.size == barCountMax - 1) amplitudeData.removeAt(barCountMax - 2)
            amplitudeData.add(amplitudeData.size, amplitudeHeaderTag)
            headerBarAnchor = amplitudeData.size
        }
        // refresh self
        invalidate()
        isWaitingForDrawing = true
    }

    fun clearAmplitudeData() {
        amplitudeData.clear()
    }

    /**
     * inner members ==========================================================================
     */
    private var isContinuous = false
    private val barCountMax = 80
    private val amplitudeHeaderTag = 1.0
    private var headerBarAnchor = 0
    private val amplitudeData = ArrayList<Double>()
    private val waveColor = Color.RED
    private var isWaitingForDrawing = false
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Bar width and left offset sum to one slot of width / barCountMax, so each bar sits at
        // the right of its slot, e.g. width 800 gives 10 px slots with 3.85 px bars starting 6.15
        // px in.
        var barWidth = 0.3846154f * (width.toFloat() / barCountMax)
        val startPx = 0.61538464f * (width.toFloat() / barCountMax)
        for (idx in 0 until barCountMax - 1) {
            if (idx > amplitudeData.size - 1)
                break
            val amplitude = if (idx < amplitudeData.size) amplitudeData[idx] else 0.0
            // The marker is recognised by value, so any entry equal to 1.0 is drawn three bars
            // wide.
            val drawWidth = if (amplitude == amplitudeHeaderTag) barWidth * 3 else barWidth
            val paint = Paint()
            paint.setColor(waveColor)
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            // Centres the bar vertically, e.g. height 200 and amplitude 0.5 give a bar from 50 to
            // 150.
            val startY = (height * (1 - amplitude) / 2).toFloat()
            val endY = (startY + height * amplitude).toFloat()
            val startX = (width.toFloat() / barCountMax) * idx + startPx
            val endX = startX + drawWidth
            val rectF = RectF(startX, startY, endX, endY)
            canvas.drawRoundRect(rectF, drawWidth / 2, drawWidth / 2, paint)
        }
        isWaitingForDrawing = false
    }
}
