/*
 * Drives the "xwifi" RPC service through a page double under Robolectric, covering the scan list,
 * connecting, queued connects, a connect without a password, and the Wi-Fi on/off state. The
 * shadow WifiManager supplies scan results. The shadow ConnectivityManager holds the registered
 * network callbacks, and the test calls onAvailable on them to report that a network came up. A
 * custom shadow counts requestNetwork calls and refuses a callback that is still registered, so
 * the tests can see how many requests the service made and that it released the earlier one first.
 * The static request counter and the HotspotUtil singleton outlive a test, so both are reset
 * before each one.
 */
package com.cyvizo.xcs.rpc

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import androidx.fragment.app.FragmentActivity
import com.cyvizo.xcs.MBServiceXWifiType
import com.cyvizo.xcs.XcsServicePage
import com.cyvizo.xcs.util.hotspots.HotspotUtil
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowScanResult

/**
 * The shadows entry puts FrameworkConnectivityManager behind every ConnectivityManager these tests
 * obtain.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [WifiRpcTest.FrameworkConnectivityManager::class])
class WifiRpcTest {
    @Before
    fun freshHotspotUtil() {
        // HotspotUtil keeps its first context for the process; each test has a new activity.
        HotspotUtil::class.java.getDeclaredField("hotspotUtil").apply { isAccessible = true }.set(null, null)
        // The counter lives in the companion object, not in the test instance, so without this
        // reset it would carry the previous test's requests.
        FrameworkConnectivityManager.requests = 0
    }

    /** As Android does, a callback that is still registered can't request a network again. */
    @Implements(ConnectivityManager::class)
    class FrameworkConnectivityManager : ShadowConnectivityManager() {
        @Implementation
        override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback) {
            // The check runs before the increment, so a rejected duplicate is never counted.
            require(networkCallback !in networkCallbacks) { "NetworkCallback was already registered" }
            requests++
            super.requestNetwork(request, networkCallback)
        }

        companion object {
            /**
             * Volatile because the service increments it on its own thread while the test thread
             * reads it inside waitFor.
             */
            @Volatile var requests = 0
        }
    }

    /**
     * The page hosts a single service type, built from the page's activity.
     */
    private val page = XcsServicePage(FragmentActivity::class.java) { listOf(MBServiceXWifiType(it)) }
    private val wifi = page.activity.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Test
    fun scanListsTheNetworksAndConnectReachesOne() {
        // Two results share the SSID "Workshop" (at -50 and -80 dBm) and one is the open "Guest".
        // The list is expected to have two entries, Workshop first with a password and Guest
        // second at -70. A "[WPA2-PSK-CCMP]" capability counts as having a password; "[ESS]" alone
        // does not.
        shadowOf(wifi).setScanResults(
            listOf(
                ShadowScanResult.newInstance("Workshop", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Guest", "00:11:22:33:44:66", "[ESS]", -70, 2437),
                ShadowScanResult.newInstance("Workshop", "00:11:22:33:44:77", "[WPA2-PSK-CCMP][ESS]", -80, 5180)
            )
        )
        // The reply's data is a JSON string, not a structure, so it is parsed here into an array.
        val list = JsonParser.parseString(page.call("xwifi", "getWifiList", "[]").data as String).asJsonArray
        assertEquals(2, list.size())
        assertEquals("Workshop", list[0].asJsonObject["ssid"].asString)
        assertEquals(true, list[0].asJsonObject["hasPassword"].asBoolean)
        assertEquals(false, list[1].asJsonObject["hasPassword"].asBoolean)
        assertEquals(-70, list[1].asJsonObject["signalStrength"].asInt)
        // the main screen closes (it disposes the scanner) and opens again: a scan is still answered
        HotspotUtil.getInstance(page.activity).disposeAll()
        assertEquals(2, JsonParser.parseString(page.call("xwifi", "getWifiList", "[]").data as String).asJsonArray.size())

        val connectivity = shadowOf(page.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // post returns the request id without waiting, because connectWifi only answers after a
        // network callback fires.
        val id = page.post("xwifi", "connectWifi", """["Workshop","secret123"]""")
        page.waitFor { connectivity.networkCallbacks.isNotEmpty() }
        // single() also asserts that exactly one callback is registered; the network id 7 is only
        // a label.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        page.waitFor { page.responses.any { it.id == id } }
        // connectWifi answers -1 when the network came up
        assertEquals(-1.0, page.responses.single { it.id == id }.data)
        // A second connect releases the first request and asks again.
        val again = page.post("xwifi", "connectWifi", """["Guest","secret456"]""")
        // Waits until the second request has been made, or until its reply has already arrived.
        page.waitFor { FrameworkConnectivityManager.requests == 2 || page.responses.any { it.id == again } }
        // single() here holds only if the first callback was unregistered before the new request
        // was made; otherwise two callbacks would be registered.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(8))
        page.waitFor { page.responses.any { it.id == again } }
        assertEquals(-1.0, page.responses.single { it.id == again }.data)
    }

    @Test
    fun aConnectWhileOneIsPendingWaitsItsTurn() {
        val connectivity = shadowOf(page.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val first = page.post("xwifi", "connectWifi", """["Workshop","secret123"]""")
        page.waitFor { FrameworkConnectivityManager.requests == 1 }
        val second = page.post("xwifi", "connectWifi", """["Guest","secret456"]""")
        // The condition never holds, so this only lets time pass, giving the second connect a
        // chance to issue a request too early.
        page.waitFor(300) { false }
        // Still one request, so the second connect is waiting for the first to finish.
        assertEquals(1, FrameworkConnectivityManager.requests)
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(7))
        page.waitFor { page.responses.any { it.id == first } }
        // Only after the first connect has answered does the second one request its network.
        page.waitFor { FrameworkConnectivityManager.requests == 2 }
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(8))
        page.waitFor { page.responses.any { it.id == second } }
        assertEquals(-1.0, page.responses.single { it.id == second }.data)
    }

    @Test
    fun connectWithoutAPasswordAnswersZero() {
        // Params with only an SSID and no password give 0; numbers come back as Double, hence 0.0
        // here and -1.0 above.
        assertEquals(0.0, page.call("xwifi", "connectWifi", """["Workshop"]""").data)
    }

    @Test
    fun wifiStateComesFromTheSystem() {
        // The shadow WifiManager reports the new state immediately to anything that reads it.
        wifi.isWifiEnabled = false
        assertEquals(false, page.call("xwifi", "isWifiTurnOn", "[]").data)
        // Wi-Fi off: getWifiName answers "" once.
        val name = page.post("xwifi", "getWifiName", "[]")
        page.waitFor(300) { false }
        // Collecting every response with that id shows there is exactly one, and that it is "",
        // not a stream of repeated answers.
        assertEquals(listOf(""), page.responses.filter { it.id == name }.map { it.data })
        wifi.isWifiEnabled = true
        assertEquals(true, page.call("xwifi", "isWifiTurnOn", "[]").data)
    }
}
