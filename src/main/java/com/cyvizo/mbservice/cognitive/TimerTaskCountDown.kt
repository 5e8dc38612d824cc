/*
 * Adapts CountDownTimer, ticking every 1 ms, to OnTimerListener: ticks pass through only while the
 * owner's isTickValid is true, and finish always forwards that flag.
 */
package com.cyvizo.mbservice.cognitive

import android.os.CountDownTimer

class TimerTaskCountDown(millis: Long, private val onTimerListener: OnTimerListener, private val owner: TimerTask) : CountDownTimer(
        millis, 1) {

    override fun onFinish() {
        onTimerListener.onFinish(owner.isTickValid)
    }

    override fun onTick(millisUntilFinished: Long) {
        if (owner.isTickValid) {
            onTimerListener.onTick(millisUntilFinished)
        }
    }

}
