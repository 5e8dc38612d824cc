package com.cyvizo.mbservice.cognitive

/**
 * A countdown of millis ms. After invalidateTick its ticks no longer reach the listener, and
 * onFinish still fires with isTickValid false.
 */
class TimerTask(private val millis: Long, private val onTimerListener: OnTimerListener) {

    var isTickValid = true
        private set

    private var countDown: TimerTaskCountDown? = null

    fun start() {
        countDown = TimerTaskCountDown(millis, onTimerListener, this)
        countDown!!.start()
    }

    fun invalidateTick() {
        isTickValid = false
    }
}
