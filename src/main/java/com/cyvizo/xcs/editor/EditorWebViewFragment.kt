/*
 * Hosts a web-based editor page in a fragment and bridges it to native code through the
 * middleware. onViewCreated sets up the WebView, registers the middleware services with
 * MiddleCenter, exposes a JavaScript object named LinkNative, and then loads the URL passed in the
 * arguments. JavaScript calls arrive off the UI thread, so any call that touches views or the
 * activity is posted to the fragment view first. Middleware replies come back through response and
 * send, which serialize them to JSON and push them to every frame and to window.openApi. The
 * WebViewClient serves local files for requests under the app main path, and onDestroy tears the
 * WebView down.
 */
package com.cyvizo.xcs.editor

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.mbmiddleware.WebResult
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.R
import com.cyvizo.xcs.Statistic
import com.cyvizo.xcs.WebViewFragmentManager
import com.cyvizo.xcs.registerMbService
import com.cyvizo.xcs.data.AnimationType
import com.cyvizo.xcs.events.SensorsTrack
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.usb.XCSAdbClient
import com.cyvizo.xcs.util.AppInfoUtil
import com.cyvizo.xcs.util.AppRestart
import com.cyvizo.xcs.util.ExtResHelper
import com.cyvizo.xcs.util.GsonGetHelper
import com.cyvizo.xcs.util.KeyboardHeightDetector
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.WebViewCookieHelper
import com.cyvizo.xcs.util.debug.DebugHelper
import com.cyvizo.xcs.util.schema.SchemaHelper
import com.cyvizo.xlink.core.util.FileUtil
import com.yanzhenjie.andserver.util.UrlCoder

import java.io.File
import java.io.FileInputStream
import java.lang.reflect.Type

/**
 * Implements MBResponseDelegate so that the MiddleCenter built with this fragment can deliver
 * results and events back through response and send.
 */
class EditorWebViewFragment : Fragment(), MBResponseDelegate {

    /**
     * Read from the "pageName" argument in onCreate, or empty if it is missing. onBackPressed uses
     * it: "index.html" sends the task to the back, and any other name pops this page through
     * WebViewFragmentManager.
     */
    private lateinit var pageName: String
    /**
     * The web side updates this through notifyCurrentWebPathChange. While it is "/", onBackPressed
     * does not call goBack even if the WebView has history.
     */
    private var currentWebPath: String = "/"

    /**
     * Created in onViewCreated and stopped in onDestroy, so onDestroy needs the view to have been
     * created first.
     */
    private lateinit var keyboardHeightDetector: KeyboardHeightDetector

    lateinit var webView: WebView

    lateinit var progressBar: ImageView
    private var progressBarAnimator: ObjectAnimator? = null
    /**
     * Set to true on the UI thread when the page calls mainWindowLoaded or finishInit.
     */
    var isWebPageFinish = false

    /**
     * Built with this fragment as its response delegate.
     */
    private val center = MiddleCenter(this)

    /**
     * Null means no theme has been sent to the page yet. notifyThemeToWeb sends only when the
     * value changes, so setting this to null forces the next call to send.
     */
    private var isDarkMode: Boolean? = null

    companion object {
        private const val TAG = "MainWebViewFragment"

        /**
         * The bundle keys written here must match the ones read in onCreate and onViewCreated.
         */
        fun newInstance(
            webUrl: String,
            isStartAnim: Boolean,
            pageName: String
        ): EditorWebViewFragment {
            return EditorWebViewFragment().apply {
                arguments = Bundle().apply {
                    putString("webUrl", webUrl)
                    putBoolean("isStartAnim", isStartAnim)
                    putString("pageName", pageName)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageName = arguments?.getString("pageName") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This is a static setting for file-scheme cookies. It is called before the layout
        // inflates the WebView so it applies to that instance.
        CookieManager.setAcceptFileSchemeCookies(true)
        return inflater.inflate(R.layout.fragment_main_webview, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        DeviceManager.adjustActivityWidthIfTablet(view)

        progressBar = view.findViewById(R.id.progressBar)
        // 初始状态设为可见
        progressBar.visibility = View.VISIBLE
        val webUrl = arguments?.getString("webUrl")
        // When the flag is false the progress image stays visible but does not spin until the page
        // calls playAnimation.
        if (arguments?.getBoolean("isStartAnim") == true) {
            startProgressBarAnimation()
        }
        webView = view.findViewById(R.id.webView)

        // Watches keyboard height for the root view and this WebView. onDestroy stops it.
        keyboardHeightDetector = KeyboardHeightDetector(view, webView, requireActivity())
        keyboardHeightDetector.startListening()

        XCSAdbClient.register(requireContext(), webView)
        val cookieManager: CookieManager = CookieManager.getInstance()
        // Lets this WebView accept cookies set by other origins.
        cookieManager.setAcceptThirdPartyCookies(webView, true)


        // 设置 WebView 实例
        SensorsTrack.instance.setWebView(webView)
        // Services are registered and the JavaScript bridge is added before loadUrl. This way the
        // first postMessage from the page already finds its handlers.
        initNativeInterface()
        setWebView()
        addNativeInterface()
        loadUrl(webUrl.toString())
        // Runs after the load has been requested. Removal is asynchronous, and the flush happens
        // inside its completion callback.
        clearWebCookie()
    }


    private fun clearWebCookie() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies { cookieManager.flush() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }


    /**
     * Maps the middleware callbacks to fragment methods: opening a URL, tracking the web path,
     * reloading and starting the local service.
     */
    private fun initNativeInterface() {
        center.registerMbService(
            requireActivity() as AppCompatActivity,
            { openWebInApp(it) },
            { notifyCurrentWebPathChange(it) },
            { reloadWebView() },
            { startLocalService() }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the IActivityResult interface, the "onActivityResult" method name and the three
        // parameter types to center. The lambda invokes the found method reflectively on each
        // service with the received request code, result code and data.
        center.onCallback(
            IActivityResult::class.java,
            "onActivityResult",
            { method, service ->
                method.invoke(service, requestCode, resultCode, data)
            },
            Int::class.java,
            Int::class.java,
            Intent::class.java
        )
    }

    private fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Reached from the middleware through the callback registered in initNativeInterface.
     */
    fun notifyCurrentWebPathChange(path: String) {
        currentWebPath = path
    }

    @SuppressLint("JavascriptInterface")
    private fun addNativeInterface() {
        // Methods marked @JavascriptInterface run on a WebView background thread. Calls that touch
        // UI or the activity are posted to the fragment view, and they are dropped silently when
        // view is null.
        webView.addJavascriptInterface(object : Any() {

            /**
             * 发送事件. 同步调用
             */
            @JavascriptInterface
            fun postMessage(data: String) {
                // The raw string from the page goes to center together with the current activity.
                // requireActivity throws if the fragment is detached.
                center.receive(requireActivity(), data)
            }

            /**
             * 获取Link-web版本
             */
            @JavascriptInterface
            fun getAppVersion(): String {
                return AppInfoUtil.getVersionName(requireActivity())
            }

            /**
             * 获取app的home路径
             */
            @JavascriptInterface
            fun getAPPHomePath(): String {
                // Converts the local app root path into the form the page uses for file URLs.
                return FilePathHelper.localPathToWebPath(FileUtil.getAppRootPth(requireActivity()))
            }

            @JavascriptInterface
            fun mainWindowLoaded() {
                // Resetting isDarkMode before notifyThemeToWeb makes sure the current theme
                // reaches a freshly loaded page even if it has not changed.
                view?.apply {
                    post {
                        isWebPageFinish = true
                        activity?.apply {
                            this@EditorWebViewFragment.isDarkMode = null
                            notifyThemeToWeb()
                        }
                    }
                }
            }

            @JavascriptInterface
            fun finishInit() {
                // Marks the page ready, as mainWindowLoaded does, but without sending the theme.
                view?.apply {
                    post {
                        isWebPageFinish = true
                    }
                }
            }

            /**
             * 获取扩展文件存放总路径
             */
            @JavascriptInterface
            fun getAppMainPath(): String {
                return ExtResHelper.getAppMainPath(requireActivity())
            }

            @JavascriptInterface
            fun getDeviceBrand(): String {
                return Build.BRAND
            }

            /**
             * 显示网页
             */
            @JavascriptInterface
            fun showPage(url: String) {
                // For "screen_save.html" the keyboard is hidden and no page is shown. Every other
                // URL also hides the keyboard and then opens through WebViewFragmentManager.
                if (url == "screen_save.html") {
                    XCSLog.d(TAG, "showPage: 请求显示屏保")
                    view?.post {
                        hideKeyboard(requireContext(), requireView())
                    }
                    return
                }
                view?.post {
                    hideKeyboard(requireContext(), requireView())
                    WebViewFragmentManager.showWebView(
                        url,
                        requireActivity() as AppCompatActivity
                    )
                }
            }

            /**
             * 显示弹窗网页
             */
            @JavascriptInterface
            fun showDialogPage(url: String) {
                view?.post {
                    WebViewFragmentManager.showDialogWebView(
                        url,
                        requireActivity() as AppCompatActivity
                    )
                }
            }

            @JavascriptInterface
            fun isNativeSingleWebView(): Boolean {
                return false
            }

            @JavascriptInterface
            fun showWebviewPage(url: String) {
            }

            /**
             * 隐藏网页
             */
            @JavascriptInterface
            fun hideWebviewPage(url: String) {
                // The url argument is ignored. The activity is cast to EditorActivity, which
                // throws if the host is a different activity.
                view?.post {
                    (requireActivity() as EditorActivity).setupOnePixelActivity()
                }
            }

            @JavascriptInterface
            fun callMainInterfaceMethod(
                inputName: String,
                method: String,
                callbackId: String,
                params: String
            ) {
                // Forwards the call unchanged to the host EditorActivity on the UI thread.
                view?.post {
                    (requireActivity() as EditorActivity).callMainInterfaceMethod(
                        inputName,
                        method,
                        callbackId,
                        params
                    )
                }
            }

            /**
             * 结束当前网页
             */
            @JavascriptInterface
            fun finishPage(url: String) {
                view?.post {
                    // The url argument is ignored. Checking activity and context first keeps
                    // requireActivity from throwing after the fragment detaches.
                    if (activity != null && context != null) {
                        (requireActivity() as EditorActivity).closeEditor()
                    }
                }
            }

            /**
             * 获取i18n
             */
            @JavascriptInterface
            fun i18n(key: String, params: String?): String {
                // An empty or null params looks up the key alone. Otherwise params must be a JSON
                // object of strings, such as {"count":"3"}, which Gson parses into the map passed
                // with the key. Malformed JSON makes Gson throw.
                return if (TextUtils.isEmpty(params)) {
                    LanguageUtil.getLanguageStringWithParams(key)
                } else {
                    val type: Type = object : TypeToken<Map<String, String>>() {}.type
                    LanguageUtil.getLanguageStringWithParams(key, GsonGetHelper.gson.fromJson(params, type))
                }
            }

            /**
             * 刷新所有子WebView
             */
            @JavascriptInterface
            fun refreshAllSubWebView() {
                // The activity is checked before posting, and the reload of editor web views then
                // runs on the UI thread.
                if (activity != null) {
                    view?.post {
                        WebViewFragmentManager.reloadEditorWebView(requireActivity() as AppCompatActivity)
                    }
                }
            }

            /**
             * 播放动画
             */
            @JavascriptInterface
            fun playAnimation(type: String) {
                view?.post {
                    // Only the loading type is handled. Stopping before starting makes the spin
                    // restart from zero, because startProgressBarAnimation returns early while an
                    // animator is running.
                    if (type == AnimationType.LOADING.type) {
                        stopProgressBarAnimation()
                        startProgressBarAnimation()
                    }
                }
            }

            /**
             * 停止动画
             */
            @JavascriptInterface
            fun stopAnimation(type: String) {
                view?.post {
                    // Other animation types are ignored. Stopping also hides the progress image.
                    if (type == AnimationType.LOADING.type) {
                        stopProgressBarAnimation()
                    }
                }
            }
        }, "LinkNative")
        // Passes this WebView to the cookie helper in both argument positions.
        WebViewCookieHelper.setWebView(webView, webView)
    }


    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView() {
        webView.settings.apply {
            //支持js
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowUniversalAccessFromFileURLs = true
            allowFileAccessFromFileURLs = true
            allowFileAccess = true
            allowContentAccess = true
            // With multiple windows enabled, window.open and target=_blank links reach
            // onCreateWindow below instead of loading in this view.
            setSupportMultipleWindows(true)
            // Fixes the page text zoom at 100 percent.
            textZoom = 100
            blockNetworkLoads = false
            blockNetworkImage = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            setRenderPriority(WebSettings.RenderPriority.HIGH)
        }

        // Compatibility mode lets the WebView decide which insecure subresources to load on secure
        // pages.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webView.webViewClient = object : WebViewClient() {

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // When the fragment is detached the navigation is dropped. Otherwise SchemaHelper
                // gets the first chance at the URL, and any URL it does not handle is loaded
                // explicitly in this same view. Returning true stops the WebView from navigating
                // on its own.
                if (activity == null) {
                    return true
                }

                if (!SchemaHelper.handlerWebViewSchema(url, requireActivity())) {
                    view.loadUrl(url)
                }
                return true
            }

            // This is the request-based overload. It follows the same rules as the string overload
            // above.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                if (activity == null) {
                    return true
                }

                val url = request.url.toString()
                if (!SchemaHelper.handlerWebViewSchema(url, requireActivity())) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest
            ): WebResourceResponse? {
                if (activity == null) {
                    return null
                }
                val url = request.url.toString()
                // adapterFileFetchUrl strips the app-main-path prefix first, so FilePathHelper
                // receives a relative path for those URLs.
                val localFile = FilePathHelper.readLocalFile(requireActivity(), adapterFileFetchUrl(url))
                if (localFile != null) {
                    return WebResourceResponse(
                        getMimeType(url),
                        "utf-8",
                        localFile
                    )
                }
                try {
                    if (url.startsWith("http") && url.contains(ExtResHelper.getAppMainPath(requireActivity()) + "/")
                        && !url.contains("/localhost/")
                    ) {
                        val appMainPath = ExtResHelper.getAppMainPath(requireActivity())
                        val index = url.lastIndexOf(appMainPath)
                        var subUrl = url.substring(index)
                        // Only the text after the last '?' is removed, and a '?' at index 0 is
                        // kept.
                        if (subUrl.lastIndexOf("?") > 0) {
                            subUrl = subUrl.substring(0, subUrl.lastIndexOf("?"))
                        }
                        // Decoding happens after the query is cut. Doubled slashes are collapsed
                        // so the string can be read as a file path.
                        subUrl = UrlCoder.urlDecode(subUrl, "UTF-8").replace("//", "/")
                        // Canonicalizing resolves ".." segments and symlinks before the
                        // containment check. A path such as /data/main/../x resolves outside the
                        // base and falls through to the default loader.
                        val requestedFile = File(subUrl).canonicalFile
                        if (isInsideDir(requestedFile, File(appMainPath).canonicalFile)) {
                            val fileInput = FileInputStream(requestedFile)
                            return WebResourceResponse(getMimeType(url), Charsets.UTF_8.toString(), fileInput)
                        }
                    } else if (url.startsWith("file://") && url.endsWith(".js")) {
                        // The path after the scheme is opened as-is, without URL decoding, and
                        // served as JavaScript.
                        val fileInput = FileInputStream(url.removePrefix("file://"))
                        return WebResourceResponse("application/javascript", "utf-8", fileInput)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Runs on every finished page load, so the cookie flush, openApi.onDidActive, the
                // crash report and the version check all repeat on each navigation.
                super.onPageFinished(view, url)
                if (activity == null) {
                    return
                }
                val cookieManager: CookieManager = CookieManager.getInstance()
                cookieManager.flush() // 同步持久化, 马上写入磁盘
                DebugHelper.setCurrentUrl(url)

                webView.evaluateJavascript("window.openApi.onDidActive(true,false)", null)
                Statistic.reportWebCrash(requireContext(), view)
                checkWebViewVersion()
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Any SSL error cancels the load. The page is never allowed to proceed.
                handler?.cancel()
            }

            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                System.out.println("onRenderProcessGone==========")
                // The crash is recorded before restarting. Returning true tells the WebView the
                // app handled the dead renderer, so the app process is not killed.
                Statistic.saveWebCrash(requireContext())

                if (activity != null) {
                    AppRestart().restartApp(requireActivity())
                }
                return true
            }

        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Every new-window request is handled by handleNewTargetWebsite and reported as
                // accepted.
                handleNewTargetWebsite(resultMsg)
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                return true
            }
        }
    }

    /**
     * Supplies an off-screen WebView as the target of the new window. Its first navigation is
     * intercepted and opened through the activity, so the new window's URL ends up in openWebInApp
     * rather than in a visible view. Any error is swallowed.
     */
    private fun handleNewTargetWebsite(resultMsg: Message?) {
        try {
            val newWebView = WebView(requireActivity())
            newWebView.settings.javaScriptEnabled = true
            newWebView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val newUrl = request.url.toString()
                    openWebInApp(newUrl)
                    return true
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    openWebInApp(url)
                    return true
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    handler?.cancel()
                }
            }
            // If the message carries no WebViewTransport, no WebView is attached, but the message
            // is still sent.
            val transport = resultMsg?.obj as? WebView.WebViewTransport
            transport?.webView = newWebView
            resultMsg?.sendToTarget()
        } catch (e: Throwable) {
        }
    }

    internal fun openWebInApp(url: String) {
        (requireActivity() as EditorActivity).openWebInApp(url)
    }

    /**
     * The trailing separator prevents sibling-prefix matches. With base /a/main, the file
     * /a/main2/x fails because the prefix is /a/main/. The base path itself counts as inside.
     */
    private fun isInsideDir(file: File, baseDir: File): Boolean {
        val basePath = baseDir.path
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.path == basePath || file.path.startsWith(prefix)
    }

    private fun adapterFileFetchUrl(url: String): String {
        return url.replace("http:/" + ExtResHelper.getAppMainPath(requireActivity()) + "/", "")
    }

    private fun getMimeType(url: String): String {
        // The extension is lowercased before lookup, so ".PNG" resolves like ".png" to image/png.
        // A missing, empty or unknown extension falls back to application/octet-stream.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url) ?: return "application/octet-stream"
        if (TextUtils.isEmpty(extension)) {
            return "application/octet-stream"
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase()) ?: "application/octet-stream"
    }

    private fun checkWebViewVersion() {
        // The script takes the last user-agent token matching "chrome" and returns its major
        // version. For example, Chrome/88.0.4324.93 gives 88. If there is no such token it returns
        // 100, which passes the check.
        webView.evaluateJavascript(
            """
                function getChromeVersion() {
                    var arr = navigator.userAgent.split(' '); 
                    var chromeVersion = '';
                    for(var i=0;i < arr.length;i++){
                        if(/chrome/i.test(arr[i]))
                        chromeVersion = arr[i]
                    }
                    if(chromeVersion){
                        return Number(chromeVersion.split('/')[1].split('.')[0]);
                    } else {
                        return 100;
                    }
                }
                getChromeVersion();
            """.trimIndent()
        ) { s ->
            try {
                println("webViewVersion = $s")
                if (!TextUtils.isEmpty(s)) {
                    // The callback receives the result as JSON text, for example "88". If the text
                    // is not an integer, toInt throws, and the catch also skips the language step
                    // below.
                    val version = s.toInt()
                    // Versions below 89 show the blocking dialog, but language setup still runs
                    // after it.
                    if (version < 89) {
                        showLowWebViewVersionDialog()
                    }
                }

                webView.postDelayed({
                    // 版本检测结束，设置app语言
                    if (activity != null && context != null && !isDetached) {
                        setAppLanguage()
                    }
                }, 100)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showLowWebViewVersionDialog() {
        webView.post {
            if (activity != null && context != null) {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setMessage(getString(R.string.str_webview_version_tip))
                // The dialog cannot be dismissed by back or an outside tap. Its only button closes
                // the activity.
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.i_know) { dialog, id ->
                    dialog.dismiss()
                    requireActivity().finish()
                }
                builder.show()
            }
        }
    }

    private fun setAppLanguage() {
        val spUtil = SPUtil.getInstance(requireContext())
        // The saved value, or the empty default, is passed to LanguageUtil unchanged.
        val savedLanguage = spUtil.getString("language_save", "")
        LanguageUtil.setLanguage(requireContext(), savedLanguage)
    }

    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of the passed view, so that view must be attached for the keyboard
        // to hide.
        imm.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }

    override fun response(response: WebResponse) {
        // Wraps the reply as a WebResult tagged "response", and the JSON is embedded directly into
        // the script as a literal. It is posted to the UI thread because evaluateJavascript must
        // run there. The script posts the payload to every frame with from 'app', then calls
        // window.openApi.linkNativeCallBack.
        val result = Gson().toJson(WebResult("response", response))
        webView.post {
            XCSLog.d("MBXLink", "response: $result")
            webView.evaluateJavascript(
                "for (let i = 0; i < window.frames.length; i++) {\n" +
                        "const iframeWindow = window.frames[i];\n" +
                        "iframeWindow.postMessage({ 'from': 'app', 'resultData': $result }, '*');\n" +
                        "}\n" +
                        "window.openApi.linkNativeCallBack($result)",
                null
            )
        }
    }

    override fun send(event: MBEvent) {
        // Same delivery path as response, but the payload is tagged "event".
        val result = Gson().toJson(WebResult("event", event))
        webView.post {
            XCSLog.d("MBXLink", "event: $result")
            webView.evaluateJavascript(
                "for (let i = 0; i < window.frames.length; i++) {\n" +
                        "const iframeWindow = window.frames[i];\n" +
                        "iframeWindow.postMessage({ 'from': 'app', 'resultData': $result }, '*');\n" +
                        "}\n" +
                        "window.openApi.linkNativeCallBack($result)",
                null
            )
        }
    }

    fun onBackPressed() {
        // The page decides first. evaluateJavascript returns JSON text, so only a boolean true
        // result, seen as "true", means the page consumed the back press.
        webView.evaluateJavascript("window.openApi.onBackPressed()") {
            if (it != "true") {
                // History is used only when the page is away from its root path. Otherwise the
                // fragment either leaves the task or is popped, depending on pageName.
                if (webView.canGoBack() && currentWebPath != "/") {
                    webView.goBack()
                } else {
                    if (pageName == "index.html") {
                        requireActivity().moveTaskToBack(true)
                    } else {
                        WebViewFragmentManager.popWebView(pageName, requireActivity() as AppCompatActivity)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // keyboardHeightDetector and webView are lateinit, so this teardown expects onViewCreated
        // to have run.
        keyboardHeightDetector.stopListening()
        // 停止进度条动画
        stopProgressBarAnimation()
        destroyWebView()
    }

    private fun destroyWebView() {
        try {
            if (webView != null) {
                // Loading about:blank first stops the current page before the view is detached and
                // destroyed.
                webView.loadUrl("about:blank")
                webView.onPause()
                webView.onResume()

                // If the WebView has no parent, the cast throws and the catch below skips the rest
                // of the teardown.
                val parent = webView.parent as ViewGroup
                parent.removeView(webView)

                // 清除 WebView 的各种监听器
                webView.setOnTouchListener(null)
                webView.setOnKeyListener(null)
                webView.setOnFocusChangeListener(null)
                webView.webChromeClient = null
                // An empty client replaces this fragment's client, so interception and crash
                // callbacks no longer reach the fragment during teardown.
                webView.webViewClient = object : WebViewClient() {}

                // 移除所有子 View
                webView.removeAllViews()
                // 清除历史记录
                webView.clearHistory()
                webView.clearCache(true)
                webView.destroyDrawingCache()
                // destroy comes last because the WebView cannot be used after it.
                webView.destroy()
            }
        } catch (e: Exception) {
            // 避免在销毁时崩溃
            e.printStackTrace()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Night-mode switches arrive here. notifyThemeToWeb sends only when the dark flag actually
        // changed.
        notifyThemeToWeb()
    }

    private fun notifyThemeToWeb() {
        val currentNightMode =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // For example, a night-mode uiMode gives true. If isDarkMode is already true, nothing is
        // sent.
        val newIsDarkMode = (currentNightMode == Configuration.UI_MODE_NIGHT_YES)
        if(isDarkMode == newIsDarkMode) {
            return
        }
        isDarkMode = newIsDarkMode
        // 通知web主题变化
        webView.evaluateJavascript("window.openApi.onDarkModeNativeChange($newIsDarkMode)") {}
    }

    /**
     * 启动进度条动画
     */
    fun startProgressBarAnimation() {
        // The image is made visible even when an animator is already running.
        progressBar.visibility = View.VISIBLE

        // 动画正在运行则不重复启动
        progressBarAnimator?.apply {
            if (isRunning) {
                return
            }
        }

        // 创建新的动画器
        progressBarAnimator = ObjectAnimator.ofFloat(progressBar, "rotation", 0f, 360f).apply {
            duration = 1000 // 1秒完成一圈
            interpolator = LinearInterpolator() // 匀速旋转
            repeatCount = ObjectAnimator.INFINITE // 无限循环
            start()
        }
    }

    /**
     * 停止进度条动画
     */
    private fun stopProgressBarAnimation() {
        // This is safe to call when nothing is running. The image is hidden and the animator
        // reference is always cleared, so the next start creates a new one.
        progressBarAnimator?.apply {
            if (isRunning) {
                cancel() // 停止动画
            }
        }
        progressBar.visibility = View.GONE
        progressBarAnimator = null
    }

    internal fun reloadWebView() {

    }

    internal fun startLocalService() {

    }

}
