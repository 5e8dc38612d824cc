package com.cyvizo.xcs.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * A short vibration, the app's impact feedback.
 */
object VibrationHelper {
    fun vibrate(context: Context?) {
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!vibrator.hasVibrator()) return
        vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
