/*
 * Routes incoming RPC requests by method name to app-side actions and answers each one through the
 * given IRpcSend. Parameters arrive as a JSON array string, parsed with the shared Gson of
 * InstructionParse and read by position. Constructor callbacks let the hosting screen handle path
 * changes, reloads and service start-up, so this class does not need to know how they work. A
 * method name that matches no branch goes to the optional extMethod. If extMethod is not set, a
 * NoMatchMethodException is thrown.
 */
package com.cyvizo.xcs.rpc

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.text.TextUtils
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.ActivityHelper
import com.cyvizo.xcs.util.AppInfoUtil
import com.cyvizo.xcs.util.AppLifecycleHelper
import com.cyvizo.xcs.util.FindDeviceMultiThreadUtil
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.xcs.util.WiFiUtil
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import com.cyvizo.xlink.core.util.NetUtil
import java.util.Locale

class AppRpc(
    private val act: AppCompatActivity,
    private val rpcSend: IRpcSend,
    private val notifyCurrentWebPathChange: (String) -> Unit,
    private val reloadWebView: () -> Unit,
    private val startLocalService: () -> Unit,
    private val extMethod: ((RpcRequest) -> Unit)? = null,
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        // Every matched branch ends with return, so only unmatched names reach the fallback after
        // this block.
        when (rpcRequest.method) {
            "pagePathChange" -> {
                // Params must be a JSON array holding a string at index 0. An empty array makes
                // get(0) throw.
                val url = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                ).get(0).asString
                notifyCurrentWebPathChange(url)
                rpcSend.sendResponse(rpcRequest, true)
                return
            }
            "url2InterceptorUrl" -> {
                val url = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                ).get(0).asString
                val interceptorUrl = FilePathHelper.localPathToServicePath(url)
                rpcSend.sendResponse(rpcRequest, interceptorUrl)
                return
            }
            "reloadData" -> {
                reloadWebView()
                rpcSend.sendResponse(rpcRequest, true)
                return
            }
            "getFetchFileHost" -> {
                // A trailing slash is appended, so callers can join relative paths directly, e.g.
                // baseUrl + "/" + "a.png".
                rpcSend.sendResponse(rpcRequest, FilePathHelper.baseUrl + "/")
                return
            }
            "getAppFilePath" -> {
                val localPath = FileUtil.getAppRootPth(act)
                rpcSend.sendResponse(
                    rpcRequest,
                    FilePathHelper.localPathToWebPath(localPath)
                )
                return
            }
            "setStatusBar" -> {
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )
                val color = array.get(0).asString
                val isLightStatusBars = array.get(1).asBoolean
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException otherwise. Index 1 must hold a boolean.
                setStatusBar(Color.parseColor(color), isLightStatusBars)
                rpcSend.sendResponse(rpcRequest, true)
                return
            }
            "getOsPlatform" -> {
                rpcSend.sendResponse(rpcRequest, "Android")
                return
            }
            "openDebugPage" -> {
                // Only acknowledges with true and does nothing else.
                rpcSend.sendResponse(rpcRequest, true)
                return
            }
            "findDevice" -> {
                val currentIpAddress = NetUtil.getLocalIPAddress().hostAddress
                // The local IP's host address is the scan base. Each host found is pushed as a
                // callback on the same request, and the second lambda sends the final response,
                // the Char '1'.
                FindDeviceMultiThreadUtil.findDevice(
                    currentIpAddress,
                    260,
                    { host ->
                        rpcSend.sendCallback(rpcRequest, host)
                    }, {
                        rpcSend.sendResponse(rpcRequest, '1')
                    }
                )
                return
            }
            "getAppBuildVersion" -> {
                val versionCode = AppInfoUtil.getVersionCode(act)
                rpcSend.sendResponse(rpcRequest, versionCode)
                return
            }
            "openBrowser" -> {
                val url = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                ).get(0).asString
                // The browser opens on the UI thread. The response below is sent at once without
                // waiting for it.
                act.runOnUiThread {
                    IntentUtil.openBrowser(act, url)
                }
                rpcSend.sendResponse(rpcRequest, true)
                return
            }
            "exit" -> {
                // No response is sent before exiting.
                ActivityHelper.exitApp()
                return
            }
            "isVpnOpen" -> {
                rpcSend.sendResponse(rpcRequest, WiFiUtil.checkVpnOpen())
                return
            }
            "updateAppVersion" -> {
                val array = InstructionParse.gson.fromJson(
                    rpcRequest.params, JsonArray::class.java
                )
                var url = ""
                // An empty array leaves url empty instead of throwing.
                if (!array.isEmpty) {
                    url = array.get(0).asString
                }
                val country: String = Locale.getDefault().country
                val packageName: String = act.packageName
                // Trace: country "US" always gets the Play Store link, whatever was passed.
                // Country "CN" with "x" keeps "x". Country "CN" with an empty array falls to the
                // next check and gets the Play Store link.
                if ("cn" != country.lowercase(Locale.getDefault())) {
                    url = "https://play.google.com/store/apps/details?id=$packageName"
                }
                if (TextUtils.isEmpty(url)) {
                    url = "https://play.google.com/store/apps/details?id=$packageName"
                }
                act.runOnUiThread {
                    IntentUtil.openBrowser(act, url)
                }
                rpcSend.sendResponse(rpcRequest, true)
                return
            }
            "openVpnPage" -> {
                val intent = Intent("android.settings.VPN_SETTINGS")
                // Unlike openBrowser, startActivity is called on the calling thread without
                // runOnUiThread.
                act.startActivity(intent)
                rpcSend.sendResponse(rpcRequest, true)
                return
            }
            "executeOncePerAppLifecycle" -> {
                // The response is sent by the helper, possibly later on the main thread.
                executeOncePerAppLifecycle(rpcRequest)
                return
            }
            "getAppVersion" -> {
                val versionName = AppInfoUtil.getVersionName(act)
                rpcSend.sendResponse(rpcRequest, versionName)
                return
            }
            "appContentId" -> {
                rpcSend.sendResponse(
                    rpcRequest, "xcs-mobile-android"
                )
                return
            }
            "startLocalService" -> {
                // The reply "success" is sent right after the callback returns, whatever that
                // callback did.
                startLocalService()
                rpcSend.sendResponse(rpcRequest, "success")
                return
            }
            "stopFindDevice" -> {
                FindDeviceMultiThreadUtil.stopDiscovery()
                // Replies with the Char '1', the same value findDevice sends as its final
                // response.
                rpcSend.sendResponse(rpcRequest, '1')
                return
            }
            "getOsVersion" -> {
                // Sends the API level as an integer, e.g. 33, not a release name.
                rpcSend.sendResponse(rpcRequest, Build.VERSION.SDK_INT)
                return
            }
        }
        // When extMethod is set, invoke returns Unit, which is non-null, so the throw only happens
        // when extMethod is null.
        extMethod?.invoke(rpcRequest) ?: throw NoMatchMethodException(
            rpcRequest.service, rpcRequest.method
        )
    }

    /**
     * 设置状态栏背景颜色,字体是否为亮色
     *
     * @param backGroundColor   状态栏背景颜色
     * @param isLightStatusBars 字体是否为亮色
     */
    private fun setStatusBar(@ColorInt backGroundColor: Int, isLightStatusBars: Boolean) {
        StatusBarHelper.setStatusBar(act, backGroundColor, isLightStatusBars)
    }

    private fun executeOncePerAppLifecycle(rpcRequest: RpcRequest) {
        // Compares loopers by identity. On the main thread the check runs at once; on any other
        // thread it is posted to the UI thread.
        if (Looper.myLooper() === Looper.getMainLooper()) {
            executeOncePerAppLifecycleInternal(rpcRequest)
            return
        }
        act.runOnUiThread {
            executeOncePerAppLifecycleInternal(rpcRequest)
        }
    }

    private fun executeOncePerAppLifecycleInternal(rpcRequest: RpcRequest) {
        // Replies true when the flag is already set. The first call sets the flag and replies
        // false, so a page can run its setup only when it gets false.
        if (AppLifecycleHelper.hasExecutedOncePerAppLifecycle(act)) {
            rpcSend.sendResponse(rpcRequest, true)
        } else {
            AppLifecycleHelper.markAsExecutedOncePerAppLifecycle(act)
            XCSLog.i("AppRpc", "执行一次 executeOncePerAppLifecycle")
            rpcSend.sendResponse(rpcRequest, false)
        }
    }
}
