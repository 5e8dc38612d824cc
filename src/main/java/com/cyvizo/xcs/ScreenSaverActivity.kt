/*
 * Runs a full-screen WebView that shows the local screen_save.html page and links it both to
 * in-process native services and to MainService over AIDL. onCreate loads the page, registers the
 * service types with the MiddleCenter, exposes the "LinkNative" JavaScript object and binds
 * MainService. Once connected, AIDL replies come through replyCallback and are pushed into the
 * page as window.receiveAsyncResult calls. Messages that JavaScript posts go to the MiddleCenter,
 * and the delegate methods response and send pass results back to every frame and to
 * window.openApi.linkNativeCallBack. onDestroy unregisters the callback, unbinds, then tears the
 * WebView down.
 */
package com.cyvizo.xcs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.mbmiddleware.WebResult
import com.cyvizo.mbservice.ble.MBServiceBleType
import com.cyvizo.mbservice.cognitive.MBServiceCognitiveType
import com.cyvizo.mbservice.download.MBServiceDownloadType
import com.cyvizo.mbservice.file.MBServiceFileType
import com.cyvizo.mbservice.localservice.MBServiceLocalServiceType
import com.cyvizo.mbservice.native_.MBServiceNativeType
import com.cyvizo.mbservice.permission.MBServicePermissionType
import com.cyvizo.mbservice.upload.MBServiceUploadType
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.AppInfoUtil
import com.cyvizo.xcs.util.ExtResHelper
import com.cyvizo.xcs.util.debug.DebugHelper
import com.cyvizo.xcs.util.schema.SchemaHelper
import com.cyvizo.xlink.core.util.FileUtil
import com.yanzhenjie.andserver.util.UrlCoder

import java.io.File
import java.io.FileInputStream
import java.util.Locale

/**
 * Serves as the MBResponseDelegate handed to MiddleCenter, so its response and send methods are
 * how native service results reach the page.
 */
class ScreenSaverActivity : AppCompatActivity(), MBResponseDelegate {
    
    companion object {
        private const val TAG = "ScreenSaverActivity"
    }

    private lateinit var webView: WebView
    /**
     * Stays null until onServiceConnected and again after onServiceDisconnected; every use goes
     * through a safe call, so calls made while disconnected are dropped without error.
     */
    private var screenSaverService: IScreenSaver? = null
    /**
     * Set as soon as bindService is requested, not when the connection arrives, so onDestroy
     * unbinds exactly once; it stays false when onCreate returns early for ACTION_CLOSE.
     */
    private var isServiceBound = false

    /**
     * Binder callbacks arrive on a binder thread, so each reply is posted to the decor view and
     * evaluateJavascript runs on the main thread.
     */
    private val replyCallback = object : IScreenSaverCallback.Stub() {
        override fun onReply(replyMessage: String, callbackId: String, res: String) {
            XCSLog.d(TAG, "onReply: 收到服务端消息回复: $replyMessage")
            // Only "receiveAsyncResult" replies reach the page; any other message is just logged.
            // Both values are spliced raw into the script, e.g. callbackId "7" and res {"ok":true}
            // give window.receiveAsyncResult(7,{"ok":true}).
            if ("receiveAsyncResult" == replyMessage) {
                window.decorView.post {
                    webView.evaluateJavascript("window.receiveAsyncResult($callbackId,$res)") { }
                }
            }
        }

        // Same as onReply, except the payload lives in a file; it is read as UTF-8 on the binder
        // thread before posting, so only the script call runs on the main thread. A null path
        // skips the reply.
        override fun onReplyUri(replyMessage: String?, callbackId: String?, replyFilePath: String?) {
            XCSLog.d(TAG, "onReplyUri: 收到服务端消息回复: $replyMessage callId:$callbackId replyFilePath: $replyFilePath")
            if ("receiveAsyncResult" == replyMessage && replyFilePath != null) {
                val res = File(replyFilePath).readText()
                window.decorView.post {
                    webView.evaluateJavascript("window.receiveAsyncResult($callbackId,$res)") { }
                }
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // asInterface wraps the binder in the proxy used for every later AIDL call.
            screenSaverService = IScreenSaver.Stub.asInterface(service)
            XCSLog.d(TAG, "onServiceConnected: 已连接到服务")
            try {
                // Registers replyCallback on each connection, which covers reconnections after the
                // service restarts; a RemoteException is printed and the service reference kept.
                screenSaverService?.registerCallback(replyCallback)
                XCSLog.d(TAG, "onServiceConnected: 服务状态: ${screenSaverService?.getServerStatus()}")
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            screenSaverService = null
            XCSLog.d(TAG, "onServiceDisconnected: 服务已断开连接")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 检查是否是关闭请求
        if (intent?.action == "ACTION_CLOSE") {
            finish()
            return
        }
        
        // 无动画
        overridePendingTransition(0, 0)
        setContentView(R.layout.activity_screensaver)
        
        // Must come before addNativeInterface, since initView assigns the lateinit webView that
        // addJavascriptInterface needs; center already exists as a property initializer.
        initView()
        initNativeInterface()
        addNativeInterface()
        
        // 绑定到 MainService
        val intent = Intent(this, MainService::class.java)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        isServiceBound = true
    }

    private fun initView() {
        webView = findViewById(R.id.webView)
        setWebView()
        // The page is loaded straight from the app's main path on disk.
        webView.loadUrl("file://" + ExtResHelper.getAppMainPath(this) + "/screen_save.html")
        hideNavigationBar()
    }

    private fun setWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.setSupportMultipleWindows(true)
        settings.textZoom = 100
        settings.blockNetworkLoads = false
        settings.blockNetworkImage = false
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webView.webViewClient = object : WebViewClient() {
            // Always returns true, so the WebView never navigates by itself: a URL that
            // SchemaHelper does not handle is loaded again explicitly in the same view.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // 处理 Schema
                if (!SchemaHelper.handlerWebViewSchema(url, this@ScreenSaverActivity)) {
                    view.loadUrl(url)
                }
                return true
            }

            // Same logic as the String overload, for the WebResourceRequest form of the callback.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // 处理 Schema
                if (!SchemaHelper.handlerWebViewSchema(url, this@ScreenSaverActivity)) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                // 处理本地文件
                var stream = FilePathHelper.readLocalFile(this@ScreenSaverActivity, adapterFileFetchUrl(url))
                if (stream != null) {
                    return WebResourceResponse(getMimeType(url), "utf-8", stream)
                }

                // 处理本地文件
                try {
                    val mainPath = ExtResHelper.getAppMainPath(this@ScreenSaverActivity)
                    if (url.startsWith("http") && 
                        url.contains("$mainPath/") && 
                        !url.contains("/localhost/")) {
                        
                        val pathWithQuery = url.substring(url.lastIndexOf(mainPath))
                        val index = pathWithQuery.lastIndexOf("?")
                        val encodedPath = if (index > 0) {
                            pathWithQuery.substring(0, index)
                        } else {
                            pathWithQuery
                        }
                        val fileUrl = UrlCoder.urlDecode(encodedPath, "UTF-8")
                        // Collapses doubled slashes, e.g. "/data/main//img/a.png" becomes
                        // "/data/main/img/a.png".
                        val filePath = fileUrl.replace("//", "/")
                        // Serves the file only when its canonical path stays under mainPath, so
                        // "/data/main/../x" is left to the default handler.
                        if (isInsideFolder(mainPath, filePath)) {
                            stream = FileInputStream(File(filePath))
                            return WebResourceResponse(getMimeType(url), "UTF-8", stream)
                        }
                    } else if (url.startsWith("file://") && url.endsWith(".js")) {
                        // Served with an explicit JavaScript MIME type rather than getMimeType.
                        stream = FileInputStream(url.removePrefix("file://"))
                        return WebResourceResponse("application/javascript", "utf-8", stream)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Runs after every load, including reloads from shouldOverrideUrlLoading: it persists
            // cookies, records the URL, tells the page it is active, then calls
            // Statistic.reportWebCrash.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                CookieManager.getInstance().flush()
                DebugHelper.setCurrentUrl(url)
                webView.evaluateJavascript("window.openApi.onDidActive(true,false)", null)
                Statistic.reportWebCrash(this@ScreenSaverActivity, view)
            }

            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                println("onRenderProcessGone==========")
                // Records the crash through Statistic.saveWebCrash; returning the default false
                // lets the system end the app's process.
                Statistic.saveWebCrash(this@ScreenSaverActivity)
                return super.onRenderProcessGone(view, detail)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Cancelling every SSL error makes the failing resource fail to load rather than
                // proceed.
                handler?.cancel()
            }
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symlinks before comparing. The trailing separator
     * stops a sibling such as "/data/main2/x" from matching base "/data/main". getCanonicalFile
     * can throw IOException, which the caller's try catches.
     */
    private fun isInsideFolder(base: String, path: String): Boolean {
        val baseFile = File(base).canonicalFile
        val target = File(path).canonicalFile
        if (target == baseFile) return true
        val basePath = baseFile.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return target.path.startsWith(prefix)
    }

    private fun adapterFileFetchUrl(url: String): String {
        return url.replace("http:/${ExtResHelper.getAppMainPath(this)}/", "")
    }

    /**
     * Takes the extension from the URL, lowercases it and looks it up, e.g. "a.PNG" gives "png"
     * and then "image/png"; an empty or unknown extension keeps "application/octet-stream".
     */
    private fun getMimeType(url: String): String {
        var type = "application/octet-stream"
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (!TextUtils.isEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT)) ?: type
        }
        return type
    }

    private fun hideNavigationBar() {
        // 隐藏虚拟导航栏和状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.navigationBars() or WindowInsets.Type.statusBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.apply {
                systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
        }
    }

    /**
     * Created at construction with this activity as its delegate, so it exists before onCreate
     * registers services or JavaScript posts messages.
     */
    private val center = MiddleCenter(this)

    private fun initNativeInterface() {
        // Registers all service types in one call; those built with this get the activity itself.
        center.register(
            mutableListOf<MBServiceType>(
                MBServiceFileType(),
                MBServiceBleType(),
                MBServicePermissionType(),
                MBServiceDownloadType(),
                MBServiceCognitiveType(),
                MBServiceNativeType(),
                MBServiceLocalServiceType(),
                MBServiceUploadType(),
                DatabaseServiceType(),
                AdServiceType(),
                MBServiceXNetType(this),
                MBServiceOSType(this),
                MBServiceXPingType(this),
                MBServiceXFontType(this),
                MBServiceXWifiType(this),
                MBServiceXWASMType(this),
                MBServiceXPermissionType(this),
                MBServiceXImageType(this), // 图片处理服务
                MBServiceXFileType(this), // 文件处理服务
                MBServiceBluetoothType(this),
                MBServiceBluetoothCommonType(this),
                MbServiceLinkOrderDataBaseType(this),
                MbServiceC10sType(this),
                MbLogType(this), // 日志
                MbServiceProcessType(this)
            )
        )
    }

    private fun addNativeInterface() {
        // Methods on this bridge are called on a WebView background thread, not the main thread,
        // so postMessage hands data to MiddleCenter from that thread.
        webView.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun postMessage(data: String) {
                center.receive(this@ScreenSaverActivity, data)
            }

            @JavascriptInterface
            fun getAPPHomePath(): String {
                val filePath = FileUtil.getAppRootPth(this@ScreenSaverActivity)
                // Converts the app root directory into the path form the page uses.
                return FilePathHelper.localPathToWebPath(filePath)
            }

            @JavascriptInterface
            fun getAppVersion(): String {
                return AppInfoUtil.getVersionName(this@ScreenSaverActivity)
            }

            @JavascriptInterface
            fun finishPage(url: String) {
                XCSLog.d(TAG, "finishPage: 收到JS请求关闭页面，URL: $url")
                // The url argument is only logged; the zero transition suppresses the close
                // animation.
                finish()
                overridePendingTransition(0, 0)
            }

            @JavascriptInterface
            fun callMainInterfaceMethod(inputName: String, method: String, callbackId: String, params: String) {
                // 通过 AIDL 调用主应用方法
                screenSaverService?.callMainInterfaceMethod(inputName, method, callbackId, params)
            }

            @JavascriptInterface
            fun getDeviceBrand(): String {
                return Build.BRAND
            }

            // Present so page code that calls it finds the method.
            @JavascriptInterface
            fun mainWindowLoaded() {
                // 空实现，兼容 JS 调用
            }
        }, "LinkNative")
    }

    override fun onDestroy() {
        super.onDestroy()
        
        // 取消注册回调
        try {
            // Unregistering before unbinding stops the service from calling into an activity that
            // is going away.
            screenSaverService?.unregisterCallback(replyCallback)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        
        if (isServiceBound) {
            unbindService(serviceConnection)
            isServiceBound = false
        }
        
        destroyWebView()
    }

    private fun destroyWebView() {
        try {
            // Loading about:blank first stops the current page.
            webView.loadUrl("about:blank")
            webView.onPause()
            webView.onResume()

            // The WebView is taken out of its parent before destroy, as WebView requires.
            val viewGroup = webView.parent as ViewGroup
            viewGroup.removeView(webView)
            webView.setOnTouchListener(null)
            webView.setOnKeyListener(null)
            webView.onFocusChangeListener = null
            webView.webChromeClient = null
            // An empty client replaces the custom one so its interception and onPageFinished
            // script no longer run during teardown.
            webView.webViewClient = object : WebViewClient() {}
            webView.removeAllViews()
            webView.clearHistory()
            webView.clearCache(true)
            webView.destroyDrawingCache()
            webView.destroy()
            
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun response(response: WebResponse) {
        // Wraps the result under type "response" and serializes it with Gson. The JSON is spliced
        // in as an object literal, posted to every frame with target '*' and then passed to
        // linkNativeCallBack; webView.post keeps the script on the main thread.
        val data = WebResult("response", response)
        val reply = Gson().toJson(data)
        webView.post {
            XCSLog.d("MBXLink", "response: $reply")
            webView.evaluateJavascript("for (let i = 0; i < window.frames.length; i++) {\n" +
                    "const iframeWindow = window.frames[i];\n" +
                    "iframeWindow.postMessage({ 'from': 'app', 'resultData': $reply }, '*');\n" +
                    "}\n" +
                    "window.openApi.linkNativeCallBack($reply)", null)
        }
    }

    override fun send(event: MBEvent) {
        // Same delivery as response, but tagged "event" for pushes that the MiddleCenter starts
        // itself.
        val data = WebResult("event", event)
        val reply = Gson().toJson(data)
        webView.post {
            XCSLog.d("MBXLink", "event: $reply")
            webView.evaluateJavascript("for (let i = 0; i < window.frames.length; i++) {\n" +
                    "const iframeWindow = window.frames[i];\n" +
                    "iframeWindow.postMessage({ 'from': 'app', 'resultData': $reply }, '*');\n" +
                    "}\n" +
                    "window.openApi.linkNativeCallBack($reply)", null)
        }
    }
}
