/*
 * Callback interfaces for the cognitive service: timer ticks and finish, a finished countdown's
 * key, a captured image's path, a finished recording, amplitude updates and a closed window.
 */
package com.cyvizo.mbservice.cognitive

interface OnTimerListener {
    fun onTick(millisUntilFinished: Long)

    fun onFinish(isTickValid: Boolean)
}

interface OnCountDownFinishListener {
    fun onCountDownFinished(key: String)
}

interface OnImageCaptured {
    /**
     * filePath is "" when the capture failed.
     */
    fun onImageCaptured(filePath: String)
}

interface OnRecordFinishListener {
    fun onRecordFinish(audioPath: String, isInterrupted: Boolean)
}

interface OnAmplitudeUpdateListener {
    fun onAmplitudeUpdate(amplitude: Double)
}

interface OnWindowCloseListener {
    fun onWindowClosed()
}
