/*
 * Hosts a ContinuousWaveView that is created only after the first layout pass, with the
 * container's full width and three quarters of its height, centered vertically, and passes clear
 * and amplitude calls to it.
 */
package com.cyvizo.mbservice.cognitive

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

class ContinuousWaveContainer(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    private lateinit var waveView: ContinuousWaveView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // Introduces delay, the width & height are not ready at the constructor stage.
        this.post {
            // Example: a 200 px tall container gives a 150 px wave.
            val waveHeight = this.height * 3 / 4
            waveView = ContinuousWaveView(context)
            waveView.layoutParams = LayoutParams(this.width, waveHeight)
            addView(waveView)
        }
    }

    fun clear() {
        // Before the posted setup has run there is nothing to clear, so the call does nothing.
        if (!::waveView.isInitialized) return

        waveView.clearAmplitudeData()
    }

    fun feedAmplitude(amplitude: Double) {
        waveView.feedAmplitude(amplitude)
    }

}
