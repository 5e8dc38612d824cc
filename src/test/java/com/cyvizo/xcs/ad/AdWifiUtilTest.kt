/*
 * Checks the kiosk system-info push of AdWifiUtil. A fragment inside an activity stands in for the
 * page and collects the events. The test advances the paused main looper's clock and counts the
 * "systemInfo" events that arrive. A charging battery broadcast must show up in the newest event.
 * Once the check is turned off, no more events may come. AdWifiUtil is held as one static
 * instance, so it is destroyed both before the test and in tearDown.
 */
package com.cyvizo.xcs.ad

import android.Manifest
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.WebResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdWifiUtilTest {
    /**
     * Stands in for the page: only pushed events are kept, and replies are dropped.
     */
    class PageFragment : Fragment(), MBResponseDelegate {
        val events = mutableListOf<MBEvent>()
        override fun response(response: WebResponse) {}
        override fun send(event: MBEvent) {
            events.add(event)
        }
    }

    @After
    fun tearDown() = AdWifiUtil.destroy()

    @Test
    fun kioskPushesSystemInfoEveryFiveSecondsAndOnPowerChanges() {
        AdWifiUtil.destroy() // an app start in an earlier test of this JVM keeps its own instance
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = PageFragment()
        activity.supportFragmentManager.beginTransaction().add(page, "page").commitNow()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AdWifiUtil.initialize(activity, true).enableSystemInfoCheck(true)
        shadowOf(Looper.getMainLooper()).idle()
        val first = page.events.count { it.service == "ad" && it.method == "systemInfo" }
        assertTrue(first >= 1)
        // Advancing the clock by exactly one 5000 ms period runs one more scheduled push, so the
        // count grows by exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        assertEquals(first + 1, page.events.count { it.method == "systemInfo" })

        activity.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        shadowOf(Looper.getMainLooper()).idle()
        // The push caused by the broadcast is the newest event, so it is read from the end of the
        // list and cast to SystemInfo.
        val last = page.events.last().data as AdWifiUtil.SystemInfo
        assertTrue(last.batteryInfo.isCharging)

        AdWifiUtil.get()!!.enableSystemInfoCheck(false)
        val before = page.events.size
        // Twice the period passes with the check off. Any push still scheduled would raise the
        // count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000))
        assertEquals(before, page.events.size)
    }
}
