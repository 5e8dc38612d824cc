/*
 * Serves bridge requests that target native Android features. process picks a handler by the
 * request's method name; each handler reads its map params where needed, acts on the Activity, and
 * answers through the callback with the same request header. Network changes are pushed on their
 * own as MBEvent objects through delegate, from one callback kept in registeredNetworkCallback and
 * swapped on each start request. Unknown methods and bad params end in exceptions that are left to
 * the caller.
 */
package com.cyvizo.mbservice.native_

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.view.Window
import androidx.core.view.WindowCompat
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.NetWorkUtil
import com.cyvizo.mbservice.utils.runOnUIThread
import java.util.Locale
import kotlin.system.exitProcess

/**
 * delegate carries the pushed events that are not replies to a request; onWebViewReload is
 * optional, and reloadData only calls it when it was given.
 */
class MBServiceNative(
    override val delegate: MBResponseDelegate,
    private val onWebViewReload: (() -> Unit)? = null
) : MBService {

    // Class-level, not local: Gson writes instances of local classes as null.
    private class AppInfo(val versionName: String, val versionCode: Int)

    /**
     * Null until the first startListeningNetworkState; it keeps the last registered callback so
     * the next call can unregister it before registering a new one.
     */
    private var registeredNetworkCallback: ConnectivityManager.NetworkCallback? = null

    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // getSystemFontPath is answered inline with a fixed path, while exit never calls the
        // callback because the process ends first.
        when (request.header.method) {
            "openBrowser" -> openBrowser(activity, request, callback)
            "exit" -> exitApp()
            "updateLanguageType" -> updateLanguageType(activity, request, callback)
            "reloadData" -> reloadData(request, callback)
            "getAppInfo" -> getAppInfo(activity, request, callback)
            "jumpGooglePlayPage" -> jumpGooglePlayPage(activity, request, callback)
            "setStatusBar" -> setStatusBar(activity, request, callback)
            "getSystemFontPath" -> callback(
                Response(
                    request.header,
                    "/system/fonts"
                )
            )
            "startListeningNetworkState" -> startListeningNetworkState(activity, request, callback)
            "isNetConnected" -> isNetConnected(activity, request, callback)
            else -> throw NoMatchMethodException(request.header.service, request.header.method)
        }
    }

    private fun isNetConnected(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // The value from NetWorkUtil goes unchanged into the response payload.
        val isConnected = NetWorkUtil.getNetworkConnectedState(activity)
        callback(Response(request.header, isConnected))
    }

    private fun startListeningNetworkState(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // onAvailable sends true and onLost sends false, both as "networkStateChange" from
        // "native"; these arrive later through delegate, not through this request's callback.
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                delegate.send(MBEvent("native", "networkStateChange", true))
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                delegate.send(MBEvent("native", "networkStateChange", false))

            }
        }

        // Each call replaces the previously registered callback.
        registeredNetworkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        // The default-network variant follows whichever network the system currently uses by
        // default, not every network.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        registeredNetworkCallback = networkCallback

        // Replies at once with an empty response; the actual state arrives only through the events
        // above.
        callback(Response(request.header))
    }

    private fun updateLanguageType(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // A null params value, a non-map value and an empty map each fail before any field is
        // read.
        val params = request.params ?: throw ParamsException("Params is null")
        when (params) {
            is Map<*, *> -> {
                if (params.isEmpty()) {
                    throw ParamsException("Params is empty")
                }
                // A missing key gives null, and casting null to String throws
                // NullPointerException, which becomes ParamsException; a value of another type is
                // round-tripped through Gson instead, so a number such as 5 becomes the string
                // "5". An exception thrown by that fallback is not caught by this try.
                val language: String = try {
                    params["language"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named language!")
                } catch (e: ClassCastException) {
                    val json = Gson().toJson(params["language"])
                    Gson().fromJson(json, String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
                val configuration = activity.resources.configuration
                // Only the exact value "zh-CN" selects Locale.CHINA; any other value, such as
                // "zh-TW" or "en", selects English.
                configuration.setLocale(if (language == "zh-CN") Locale.CHINA else Locale.ENGLISH)
                // The configuration read from resources is changed in place and then written back,
                // which affects this activity's resources.
                @Suppress("DEPRECATION")
                activity.resources.updateConfiguration(configuration, activity.resources.displayMetrics)
                callback(Response(request.header))
            }
            else -> throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    private fun reloadData(
        request: Request,
        callback: (Response) -> Unit
    ) {
        // With no reload lambda, this method only replies.
        onWebViewReload?.invoke()
        callback(Response(request.header))
    }

    private fun setStatusBar(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val params = request.params ?: throw ParamsException("Params is null")
        when (params) {
            is Map<*, *> -> {
                if (params.isEmpty()) {
                    throw ParamsException("Params is empty")
                }
                val color: Int = try {

                    // Numbers decoded from JSON may arrive as Double, which fails the Int cast;
                    // the Gson fallback turns 4.0 into "4.0" and then reads it back as 4.
                    params["color"] as Int
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named color!")
                } catch (e: ClassCastException) {
                    val json = Gson().toJson(params["color"])
                    Gson().fromJson(json, Int::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
                val isLightStatusBars: Boolean = try {

                    // A string such as "true" fails the Boolean cast, and the Gson fallback can
                    // then read it as true.
                    params["isLightStatusBars"] as Boolean
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named isLightStatusBars!")
                } catch (e: ClassCastException) {
                    val json = Gson().toJson(params["isLightStatusBars"])
                    Gson().fromJson(json, Boolean::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                // Window changes are handed to runOnUIThread, and the callback below is called
                // after the hand-off, not from inside the block.
                runOnUIThread {

                    val window: Window = activity.window
                    // Passing true keeps the content laid out inside the system bars, so the
                    // colour set next fills the status bar area rather than sitting under the
                    // content.
                    WindowCompat.setDecorFitsSystemWindows(window, true)
                    // color is an ARGB int, so opaque white arrives as -1.
                    window.statusBarColor = color
                    // true asks for dark status-bar icons that suit a light background.
                    WindowCompat.getInsetsController(window, window.decorView)
                        .isAppearanceLightStatusBars = isLightStatusBars
                }

                callback(Response(request.header))
            }
            else -> throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    private fun jumpGooglePlayPage(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // Tries the store app's market scheme first; if no app handles it, the same details page
        // is opened as a web URL, and a failure of that second start propagates.
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.packageName)
                )
            );
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
                )
            );
        }
        callback(Response(request.header))
    }

    private fun openBrowser(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val params = request.params ?: throw ParamsException("Params is null")
        when (params) {
            is Map<*, *> -> {
                if (params.isEmpty()) {
                    throw ParamsException("Params is empty")
                }
                val url: String = try {
                    params["url"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named url!")
                } catch (e: ClassCastException) {
                    val json = Gson().toJson(params["url"])
                    Gson().fromJson(json, String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                // Uri.parse does not check the text; if no activity can handle the URI,
                // startActivity throws and the callback is never reached.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                callback(Response(request.header))
            }
            else -> throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    private fun exitApp() {
        // Status 0 ends the whole process at once, so the caller gets no response.
        exitProcess(0)
    }

    @Suppress("DEPRECATION")
    private fun getAppInfo(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Both fields come from the same package lookup; versionCode is the deprecated Int field,
        // which is why the annotation above suppresses the warning.
        val info =
            AppInfo(
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName,
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            )
        callback(Response(request.header, info))
    }
}
