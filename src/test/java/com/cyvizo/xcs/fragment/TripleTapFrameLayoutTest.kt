/*
 * Tests the gesture on the page's root TripleTapFrameLayout that opens DebugDialog: five fingers
 * put down and held. touch() sends a first-finger down and a pointer-down for each further finger
 * to onInterceptTouchEvent, lifts one finger if asked, then advances the main looper ten seconds
 * and reports whether a DebugDialog fragment was added.
 */
package com.cyvizo.xcs.fragment

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.cyvizo.xcs.AppHost
import com.cyvizo.xcs.dialog.DebugDialog
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class TripleTapFrameLayoutTest {

    private fun touch(host: AppHost, fingers: Int, liftAfter: Boolean): Boolean {
        // On a device the page's WebView holds the touch, so the framework shows each event to its parent's
        // onInterceptTouchEvent; Robolectric's WebView has no size and holds nothing, so the test does that.
        val root = host.page.requireView() as TripleTapFrameLayout
        val t = SystemClock.uptimeMillis()
        // Builds an event with n finger pointers, ids 0 to n-1, 50 px apart at y 300, all with the
        // same time t.
        fun event(action: Int, n: Int) = MotionEvent.obtain(t, t, action, n,
            Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(n) { MotionEvent.PointerCoords().apply { x = 100f + it * 50; y = 300f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        root.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 1))
        // The pointer index goes in the action's upper bits; for the fifth finger, n = 5, that is
        // ACTION_POINTER_DOWN or (4 shl ACTION_POINTER_INDEX_SHIFT).
        for (n in 2..fingers) root.onInterceptTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), n))
        if (liftAfter) root.onInterceptTouchEvent(event(MotionEvent.ACTION_UP, 1))
        // Advances the clock ten seconds so delayed tasks due in that time run, then idle() runs
        // whatever they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(Looper.getMainLooper()).idle()
        return host.activity.supportFragmentManager.fragments.any { it is DebugDialog }
    }

    @Test
    fun fiveFingersHeldTenSecondsOpenTheDebugDialog() {
        val host = AppHost()
        assertTrue(touch(host, 5, false))
    }

    @Test
    fun liftedEarlyOrFourFingersOpenNothing() {
        val host = AppHost()
        assertFalse(touch(host, 5, true))
        // The same host is used; since the lifted attempt opened nothing, a dialog found here
        // could only come from the four-finger hold.
        assertFalse(touch(host, 4, false))
    }
}
