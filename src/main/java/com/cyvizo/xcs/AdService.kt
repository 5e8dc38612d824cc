/*
 * Serves the "ad" service by dispatching on the request method: screen-size queries, app restart,
 * APK download and install, system bar switching, opening Wi-Fi or Bluetooth settings, and the
 * Wi-Fi check switch. Typed arguments come from the params map through param. downloadApk keeps
 * its OkHttp call in downloadCall so that cancelDownload can reach it. It streams the body into
 * the app's apk folder, pushes progress events through delegate and answers with the saved path.
 * installApk expects that path. Some branches answer through callback; others only perform their
 * side effect.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.app.ActivityManager
import android.app.smdt.SmdtManagerNew
import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xcs.ad.AdUtil
import com.cyvizo.xcs.ad.AdWifiUtil
import com.cyvizo.xcs.rpc.deleteAll
import com.cyvizo.xcs.util.AppRestart

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient

import okio.buffer
import okio.sink

class AdService(override val delegate: MBResponseDelegate) : MBService {

    /**
     * Built on first use. The read timeout limits each wait for data to 10 seconds, while the call
     * timeout caps the whole exchange, body included, at 10 minutes.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .build()
    }
    /**
     * Holds only the most recently started download; each downloadApk replaces it.
     */
    private var downloadCall: Call? = null

    /**
     * Reads a named value from the request's params object, converting it through Gson
     * when it is not already of the requested type.
     */
    private inline fun <reified T> param(request: Request, name: String): T {
        // Before any lookup, params must be non-null and a non-empty Map, or an exception is
        // thrown.
        val params = request.params ?: throw ParamsException("Params is null")
        if (params !is Map<*, *>) {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        if (params.isEmpty()) {
            throw ParamsException("Params is empty")
        }
        return try {
            params[name] as T
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $name!")
        } catch (e: ClassCastException) {
            // Example: a nested object that arrived as a Map is written back to JSON and parsed
            // into an instance of T's class.
            val json = Gson().toJson(params[name])
            Gson().fromJson(json, T::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }
    }

    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // A method name not matched below gets no response.
        when (request.method) {
            "is12Inch" -> {
                val value = AdUtil.instance.is12Inch(activity)
                callback(Response(request.header, value))
            }
            "is32Inch" -> {
                val value = AdUtil.instance.is32Inch(activity)
                callback(Response(request.header, value))
            }
            "restartApp" -> {
                val manager: ActivityManager =
                    activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                manager.restartPackage(activity.packageName)
                AppRestart().restartAppWithSystemIntent(activity)
            }
            "downloadApk" -> {
                val url = param<String>(request, "url")
                val httpRequest = okhttp3.Request.Builder().url(url).build()
                downloadCall = client.newCall(httpRequest)
                // OkHttp runs these callbacks on a background thread, so callback and
                // delegate.send are invoked off the caller's thread.
                downloadCall!!.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        callback(Response(request.header, error = e))
                    }

                    override fun onResponse(call: Call, response: okhttp3.Response) {
                        val body = response.body ?: return
                        if (!response.isSuccessful) {
                            response.close()
                            callback(Response(request.header, error = IOException("HTTP ${response.code}")))
                            return
                        }
                        // The apk folder is emptied and recreated before every download, so it
                        // holds only the newest file. Example: a url ending in /app.apk is saved
                        // as apk/app.apk under the app's external files directory.
                        val dir = File(activity.getExternalFilesDir(null), "/apk/")
                        val file = File(dir, url.substringAfterLast("/"))
                        if(dir.exists()){
                            deleteAll(dir)
                        }
                        dir.mkdirs()

                        val source = body.source()
                        val sink = file.sink().buffer()
                        var totalBytes = 0L
                        try {
                            while (!source.exhausted()) {
                                // Each pass reads up to 8192 bytes into the sink's buffer, and
                                // emit writes them to the file, so only one chunk is held in
                                // memory at a time.
                                val bytesRead = source.read(sink.buffer, 8192L)
                                sink.emit()
                                totalBytes += bytesRead
                                // Report download progress as a percentage
                                if (body.contentLength() > 0) {
                                    // Example: contentLength 2,000,000 and totalBytes 500,000 give
                                    // 25. When the server sends no length, contentLength is -1 and
                                    // no progress event is sent.
                                    val progress = (totalBytes.toFloat() / body.contentLength() * 100).toInt()
                                    println("progress："+progress)
                                    delegate.send(MBEvent("ad","downloadApkProgress",progress))
                                }
                            }
                            sink.close()
                            body.close()
                            callback(Response(request.header, file.absolutePath))
                        } catch (e: Exception) {
                            callback(Response(request.header, error = e))
                        } finally {
                            // Runs after success and after failure, so the file sink and the
                            // response body are released even when streaming throws.
                            try {
                                sink.close()
                            } catch (e: IOException) {
                            }
                            body.close()
                            println("contentLength: ${body.contentLength()} totalBytes: $totalBytes")
                        }
                    }
                })
            }
            "cancelDownload" -> {
                downloadCall?.let {
                    it.cancel()
                    // Cancelling ends the running download with an error on its own request,
                    // either through onFailure or through the catch in onResponse. This reply
                    // answers the cancel request itself. When no download was ever started,
                    // nothing is sent.
                    callback(Response(request.header, error = Exception("cancel download")))
                    return
                }
            }
            "installApk" -> {
                val apkPath = param<String>(request, "apkPath")

                val apkFile = File(apkPath)

                // A path that does not exist is ignored and gets no response.
                if(apkFile.exists()){
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The authority must match a FileProvider declared for this app. The
                    // read-grant flag lets the installer open the content URI.
                    val data = FileProvider.getUriForFile(activity, "${activity.packageName}.fileProvider", apkFile)
                    intent.setDataAndType(data, "application/vnd.android.package-archive")
                    activity.startActivity(intent)
                }
            }
            "enableBar" -> {
                val enable = param<Boolean>(request, "enable")
                // The same enable value goes to the status, navigation and gesture bars and to
                // status bar dragging, so all of them switch together.
                val smdtManager = SmdtManagerNew.getInstance(activity)
                smdtManager.disp_setStatusBar(enable)
                smdtManager.disp_setNavigationBar(enable)
                smdtManager.disp_setGestureBar(enable)
                smdtManager.disp_setStatusBarDrag(enable)
            }
            "goToSystemApp" -> {
                val packageName = param<String>(request, "packageName")
                // Only "wifi" and "ble" open a settings screen; any other value does nothing.
                when (packageName) {
                    "wifi" -> activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    "ble" -> activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                }
            }
            "enableWifiCheck" -> {
                // Acts only on 12-inch or 32-inch devices and only when AdWifiUtil.get() returns
                // an instance. The enable param is read only in that case.
                if(AdUtil.instance.is32Inch(activity) || AdUtil.instance.is12Inch(activity)){
                    AdWifiUtil.get()?.enableWifiCheck(param<Boolean>(request, "enable"))
                }
            }
        }
    }
}
