/*
 * Exposes Wi-Fi operations as a service that dispatches on the request header's method name and
 * answers through the callback with a Response built from that header. Simple queries go to
 * WiFiSettingHelper and reply at once. List and connect requests register callbacks with the
 * shared HotspotUtil instance and reply later, when it reports back. Connect parameters come from
 * a map-shaped params object through getStringParam.
 */
package com.cyvizo.mbservice.wifi

import android.app.Activity
import android.net.Network
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.WiFiSettingHelper
import com.cyvizo.mbservice.wifi.hotspots.HotspotConnectRequest
import com.cyvizo.mbservice.wifi.hotspots.HotspotUtil

class MBServiceWifi(override val delegate: MBResponseDelegate) : MBService {

    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // An unrecognised method throws NoMatchMethodException and never invokes the callback.
        when(request.header.method){
            "openWifiSettingPage" -> {
                WiFiSettingHelper.openWiFiSettings(activity)
                callback.invoke(Response(request.header))
            }
            "getWifiList"-> {
                getWifiList(activity, request, callback)
            }
            "checkWifiEnable" -> {
                val result = WiFiSettingHelper.checkWifiEnable(activity)
                callback.invoke(Response(request.header, result))
            }

            "isWifiConnected" -> {
                val result = WiFiSettingHelper.isWifiConnected(activity)
                callback.invoke(Response(request.header, result))
            }
            "dispose" -> {
                // Disposes the same HotspotUtil instance that the list and connect branches use,
                // then acknowledges with a Response that carries no result.
                HotspotUtil.getInstance(activity).disposeAll()
                callback.invoke(Response(request.header))
            }
            "connectWifi" -> {
                connectWifi(activity, request, callback)
            }
            "getConnectedWifiInfo" -> {
                val result = WiFiSettingHelper.getConnectedWifiInfo(activity)
                callback.invoke(Response(request.header, result))
            }
            "checkVpnEnable" -> {
                val result = WiFiSettingHelper.checkVpnEnable()
                callback.invoke(Response(request.header, result))
            }
            else -> {
                throw NoMatchMethodException(request.header.service, request.header.method)
            }
        }
    }

    private fun getWifiList(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val hotspotUtil = HotspotUtil.getInstance(activity)
        // The callback is registered before any scan is started, and data is passed through
        // unchanged as the Response result.
        hotspotUtil.addHotspotResultCallback(object : HotspotUtil.HotspotResultCallback {
            override fun onResult(data: String?) {
                callback.invoke(Response(request.header, data))
            }
        })
        // No second scan is started while one is running, so this callback is answered only if the
        // running scan reports a result.
        if (!hotspotUtil.isScanning) {
            hotspotUtil.startScan()
        }
    }

    private fun connectWifi(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val ssid = getStringParam(request, "ssid")
        val passphrase = getStringParam(request, "passphrase")

        val hotspotUtil = HotspotUtil.getInstance(activity)
        // Sampled before the new request is queued; connectHotspot is called here only when it was
        // true, so a request added while another is in progress just stays queued.
        val idle = hotspotUtil.isConnectRequestFinish
        hotspotUtil.addHotspotConnectRequest(
            HotspotConnectRequest(
                ssid,
                passphrase,
                object : HotspotUtil.HotspotConnectCallback {
                    // Success replies true and failure false; the Network argument is not
                    // forwarded.
                    override fun onConnectSuccess(network: Network?) {
                        callback.invoke(Response(request.header, true))
                    }

                    override fun onConnectFail() {
                        callback.invoke(Response(request.header, false))
                    }
                })
        )

        if (idle) {
            hotspotUtil.connectHotspot(ssid, passphrase)
        }
    }

    // Reads a string parameter from the request's map params; non-string values are converted through Gson.
    private fun getStringParam(request: Request, name: String): String {
        // Params must be a non-empty map: null or empty raises ParamsException, a non-map a plain
        // RuntimeException.
        val params = request.params ?: throw ParamsException("Params is null")
        if (params !is Map<*, *>) {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        if (params.isEmpty()) {
            throw ParamsException("Params is empty")
        }
        return try {
            // A missing key and a non-string value both fail this cast; the exception type picks
            // the branch below.
            params[name] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $name!")
        } catch (e: ClassCastException) {
            // Non-string values are serialised and read back as a string, e.g. the number 12
            // becomes JSON 12 and then "12".
            Gson().fromJson(Gson().toJson(params[name]), String::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }
    }


}
