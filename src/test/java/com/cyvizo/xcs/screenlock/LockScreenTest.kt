/*
 * Drives LockScreenManager's overlay under Robolectric: setting a six-digit password, locking when
 * the screen goes off, counting wrong tries, and the lockout that follows. The lock view is found
 * among the views the shadow WindowManager holds. Digits are entered by clicking the Buttons whose
 * text is that digit, and the main looper is then idled so that posted UI updates land before the
 * assertions. A second test writes a far-future deadline straight into the preferences and expects
 * the lock to clear after 31 seconds of looper time.
 */
package com.cyvizo.xcs.screenlock

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LockScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Returns null when no LockScreenView is attached, which is how the tests see that the lock
     * has closed.
     */
    private fun lockView(): LockScreenView? =
        org.robolectric.shadow.api.Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<LockScreenView>().firstOrNull()

    /**
     * Collects the TextViews depth-first; Button extends TextView, so the keypad keys are
     * included.
     */
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    private fun type(digits: String) {
        val keys = texts(lockView()!!).filterIsInstance<Button>()
        // first throws NoSuchElementException if no key shows that digit.
        digits.forEach { d -> keys.first { it.text == d.toString() }.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun setThenVerifyWithLockoutAfterFiveWrongTries() {
        // As NewMainActivity.initializeLockScreen does once the overlay permission is there.
        val manager = LockScreenManager.getInstance(context)
        manager.initialize()
        // With no stored password this opens the window in set mode.
        manager.showLockWindow(!manager.hasPassword())
        assertTrue(texts(lockView()!!).any { it.text == "Set 6-digit Password" })
        type("123456")
        assertTrue(manager.hasPassword())
        // Once a password is set, the window is removed.
        assertEquals(null, lockView())

        // The screen going off puts the lock up in verify mode.
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(lockView()!!).any { it.text == "Enter Password" })
        // Four wrong entries move the counter to 4 of 5.
        repeat(4) { type("000000") }
        assertTrue(texts(lockView()!!).any { it.text == "Wrong password (4/5)" })
        type("000000")
        assertTrue(texts(lockView()!!).any { it.text.startsWith("Too many wrong attempts") })
        // Locked: even the right password is refused for now.
        type("123456")
        // The window stays up because the lockout still holds.
        assertFalse(lockView() == null)
    }

    @Test
    fun aDeadlineLeftFromBeforeARebootLocksNoLongerThanTheLockout() {
        // the clock restarts at a reboot: a deadline stored before it lies hours ahead
        context.getSharedPreferences("lock_screen_prefs", Context.MODE_PRIVATE).edit()
            .putLong("lock_until_time", SystemClock.elapsedRealtime() + 10 * 3600_000L).commit()
        // Reads the same preferences file and key that were written directly above.
        val prefs = LockScreenPreferences(context)
        assertTrue(prefs.isLocked())
        // Robolectric's elapsedRealtime moves with the main looper's clock, so this advances it by
        // 31 s. The lock clearing shows that even a deadline 10 hours ahead locks for no more than
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(prefs.isLocked())
    }
}
