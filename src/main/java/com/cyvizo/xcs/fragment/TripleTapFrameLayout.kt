/*
 * Watches touches passing through this layout for a five-finger press held ten seconds, then shows
 * a debug dialog. Interception only observes: each event still goes to super, so children keep
 * receiving touches. The flag and pending runnable form one state, armed when the fifth finger
 * lands and cleared by a lift, end of gesture, firing or detach.
 */
package com.cyvizo.xcs.fragment

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.xcs.dialog.DebugDialog
import com.cyvizo.xcs.logging.XCSLog

class TripleTapFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var isFiveFingerPressed = false
    private var longPressRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    private val LONG_PRESS_DURATION = 10_000L // 10秒
    private val REQUIRED_FINGERS = 5

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                // pointerCount includes the finger going down, so the timer arms when the fifth
                // lands; a sixth finger does not re-arm it.
                if (ev.pointerCount == REQUIRED_FINGERS && !isFiveFingerPressed) {
                    XCSLog.d(TAG, "五指长按开始")
                    isFiveFingerPressed = true
                    startLongPressTimer()
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // pointerCount still includes the lifting finger, so lifting any of five fingers
                // gives 5 and cancels.
                if (isFiveFingerPressed && ev.pointerCount <= REQUIRED_FINGERS) {
                    XCSLog.d(TAG, "手指抬起，取消长按")
                    cancelFiveFingerLongPress()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isFiveFingerPressed) {
                    XCSLog.d(TAG, "触摸结束，取消长按")
                    cancelFiveFingerLongPress()
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    private fun startLongPressTimer() {
        longPressRunnable = Runnable {
            XCSLog.d(TAG, "五指长按10秒触发")
            val dialog = DebugDialog()
            // The view's context must be an AppCompatActivity for this cast to succeed.
            dialog.show((context as AppCompatActivity).supportFragmentManager, null)
            isFiveFingerPressed = false // 防止重复触发
        }
        // The handler uses the main looper, so the dialog is shown on the UI thread.
        handler.postDelayed(longPressRunnable!!, LONG_PRESS_DURATION)
    }

    private fun cancelFiveFingerLongPress() {
        longPressRunnable?.let { handler.removeCallbacks(it) }
        longPressRunnable = null
        isFiveFingerPressed = false
    }



    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelFiveFingerLongPress() // 清理资源
    }



    companion object {
        private const val TAG = "TripleTapFrameLayout"
    }
}
