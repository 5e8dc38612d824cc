/*
 * Hosts one web page in a WebView and bridges it to native code. The URL and page name travel in
 * the arguments bundle built by newInstance; onViewCreated registers the MiddleCenter services,
 * configures the WebView, exposes the "LinkNative" JavaScript object and only then loads the URL.
 * Calls from the page go through LinkNative, mostly into center.receive, and MiddleCenter answers
 * through response and send, which push JSON back into the page and all of its frames. The
 * WebViewClient serves files under the app main path itself. If the render process dies, the
 * webView field is destroyed and replaced by a freshly configured instance.
 */
package com.cyvizo.xcs.fragment

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import android.webkit.WebView.WebViewTransport
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.IPermissionsResult
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.mbmiddleware.WebResult
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.NewMainActivity
import com.cyvizo.xcs.R
import com.cyvizo.xcs.Statistic
import com.cyvizo.xcs.WebViewFragmentManager
import com.cyvizo.xcs.registerMbService
import com.cyvizo.xcs.data.AnimationType
import com.cyvizo.xcs.editor.EditorPageHelper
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
import java.util.Locale

/**
 * Implements MBResponseDelegate because center is built with this fragment as its delegate, so
 * MiddleCenter's replies and events come back through response and send below.
 */
class MainWebViewFragment : Fragment(), MBResponseDelegate {
    companion object {
        /**
         * Puts both values in the arguments bundle rather than in fields, so onCreate,
         * onViewCreated, reloadWebView and recreateWebView can read them again whenever they need
         * them.
         */
        fun newInstance(webUrl: String, pageName: String): MainWebViewFragment {
            val fragment = MainWebViewFragment()
            val bundle = Bundle()
            bundle.putString("webUrl", webUrl)
            bundle.putString("pageName", pageName)
            fragment.arguments = bundle
            return fragment
        }

        private const val TAG = "MainWebViewFragment"
    }

    /**
     * Reassigned by recreateWebView after a render-process loss, so it must be read each time it
     * is needed and not cached; reading it before onViewCreated throws.
     */
    lateinit var webView: WebView
    /**
     * Built together with the fragment and bound to it as delegate; it is only wired to the
     * activity later, in initNativeInterface.
     */
    val center: MiddleCenter = MiddleCenter(this)
    /**
     * Bound to the main looper, so delayed work posted through it runs on the UI thread that owns
     * the WebView.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Updated through the notifyCurrentWebPathChange callback handed to the bridge; onBackPressed
     * treats "/" as the page's root route.
     */
    private var currentWebPath = "/"

    /**
     * This class only ever sets it to true, from mainWindowLoaded or finishInit.
     */
    var isWebPageFinish = false

    lateinit var progressBar: ImageView
    private var progressBarAnimator: ObjectAnimator? = null
    private lateinit var keyboardHeightDetector: KeyboardHeightDetector
    /**
     * onBackPressed compares it against "index.html" to decide between sending the task to the
     * background and popping this page.
     */
    private lateinit var pageName: String

    // 主题跟踪相关
    private var isDarkMode: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to an empty string when the arguments or the key are missing, so later
        // comparisons never see null.
        pageName = arguments?.getString("pageName", "") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set here, before the layout inflates the WebView, because this process-wide flag only
        // takes effect if it is set before a WebView exists.
        CookieManager.setAcceptFileSchemeCookies(true)
        return inflater.inflate(R.layout.fragment_main_webview, container, false)
    }

    /**
     * The order matters: the bridge services, settings, clients and the LinkNative object are all
     * in place before loadUrl, so the first page load already sees them. A missing "webUrl"
     * argument becomes the literal string "null" through toString.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        DeviceManager.adjustActivityWidthIfTablet(view)
        progressBar = view.findViewById(R.id.progressBar)
        val webUrl = arguments?.getString("webUrl")
        webView = view.findViewById(R.id.webView)
        keyboardHeightDetector = KeyboardHeightDetector(view, webView, requireActivity())
        keyboardHeightDetector.startListening()
        XCSAdbClient.register(requireContext(), webView)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        SensorsTrack.instance.setWebView(webView)
        initNativeInterface()
        setWebView()
        addNativeInterface()
        loadUrl(webUrl.toString())
    }

    // fix webview focus
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Focus is requested once the activity exists, through requestWebViewFocus.
        requestWebViewFocus()
    }

    /**
     * Requests focus now and once more 2000 ms later through the main-looper handler.
     */
    fun requestWebViewFocus() {
        webView.requestFocus()
        handler.postDelayed({
            webView.requestFocus()
        }, 2000)
    }

    /**
     * Hands four function references to registerMbService, which lets the bridge services open
     * URLs in the app, report route changes, reload the page and start the local service through
     * this fragment.
     */
    private fun initNativeInterface() {
        center.registerMbService(
            requireActivity() as AppCompatActivity,
            ::openWebInApp,
            ::notifyCurrentWebPathChange,
            ::reloadWebView,
            ::startLocalService
        )
    }

    /**
     * Passes the result on to the bridge services of type IActivityResult: the name and parameter
     * types describe which method to look up, and the lambda calls it on a service with this
     * result's arguments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        center.onCallback(IActivityResult::class.java, "onActivityResult", { method, service ->
            method.invoke(service, requestCode, resultCode, data)
        }, Int::class.java, Int::class.java, Intent::class.java)
    }

    /**
     * Same reflective forwarding for IPermissionsResult; the Array<String> class is given for the
     * lookup while the actual argument is the received array.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        center.onCallback(IPermissionsResult::class.java, "onRequestPermissionsResult", { method, service ->
            method.invoke(service, requestCode, permissions, grantResults)
        }, Int::class.java, Array<String>::class.java, IntArray::class.java)
    }

    /**
     * The cast means this fragment must be hosted by NewMainActivity, or a ClassCastException is
     * thrown.
     */
    internal fun startLocalService() {
        (requireActivity() as NewMainActivity).startLocalService()
    }

    internal fun reloadWebView() {
        view?.post {
            val webUrl = arguments?.getString("webUrl")
            if (TextUtils.isEmpty(webUrl)) {
                loadUrl("file://${ExtResHelper.getAppMainPath(requireActivity())}/index.html")
            } else {
                loadUrl(webUrl ?: "")
            }
        }
        webView.postDelayed({
            WebViewFragmentManager.reloadEditorWebView(requireActivity() as AppCompatActivity)
        }, 2000)
        (requireActivity() as NewMainActivity).showLoadingLayout()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Called by the bridge with the page's current route, which onBackPressed later reads.
     */
    fun notifyCurrentWebPathChange(path: String) {
        currentWebPath = path
    }

    /**
     * Exposes the object as window.LinkNative. JavascriptInterface methods run on a WebView
     * background thread, so every method that touches views posts to the view's queue. Methods
     * that return a value call requireActivity directly and throw if the fragment is detached.
     */
    @SuppressLint("JavascriptInterface")
    private fun addNativeInterface() {
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(data: String) {
                // The raw message string goes to MiddleCenter, which dispatches it; results return
                // asynchronously through response or send.
                center.receive(requireActivity(), data)
            }

            @JavascriptInterface
            fun getAppVersion(): String {
                return AppInfoUtil.getVersionName(requireActivity())
            }

            @JavascriptInterface
            fun getAPPHomePath(): String {
                // Converts the local app root directory into the path form the page uses for URLs.
                return FilePathHelper.localPathToWebPath(FileUtil.getAppRootPth(requireActivity()))
            }

            // Marks the page as finished, hides the progress overlay and the loading layout, then
            // resets isDarkMode to null so the current theme is always reported after a load, even
            // if it has not changed. Finally it hands the activity's launch intent to
            // loadSharedPath.
            @JavascriptInterface
            fun mainWindowLoaded() {
                view?.post {
                    this@MainWebViewFragment.isWebPageFinish = true
                    // The type check keeps the casts below from throwing when the fragment sits in
                    // another activity or has been detached before the posted block runs.
                    if (activity != null && activity is NewMainActivity) {
                        (requireActivity() as NewMainActivity).progressFl.visibility = View.GONE
                        (requireActivity() as NewMainActivity).hideLoadingLayout(webView)
                        // 页面加载完成后，通知当前主题模式
                        this@MainWebViewFragment.isDarkMode = null
                        notifyThemeToWeb()
                        // A file shared while the app was not running came with the launch intent.
                        (requireActivity() as NewMainActivity).run { loadSharedPath(intent) }
                    }
                }
            }

            // Only sets the finished flag; unlike mainWindowLoaded it leaves the loading layout
            // and theme alone.
            @JavascriptInterface
            fun finishInit() {
                view?.post {
                    this@MainWebViewFragment.isWebPageFinish = true
                }
            }

            @JavascriptInterface
            fun getAppMainPath(): String {
                return ExtResHelper.getAppMainPath(requireActivity())
            }

            @JavascriptInterface
            fun getDeviceBrand(): String {
                return Build.BRAND
            }

            // Hides the soft keyboard using this fragment's window token before another page is
            // shown for the given URL.
            @JavascriptInterface
            fun showPage(url: String) {
                view?.post {
                    hideKeyboard(requireContext(), view!!)
                    WebViewFragmentManager.showWebView(url, requireActivity() as AppCompatActivity)
                }
            }

            @JavascriptInterface
            fun showDialogPage(url: String) {
                view?.post {
                    WebViewFragmentManager.showDialogWebView(
                        url,
                        requireActivity() as AppCompatActivity
                    )
                }
            }

            // Runs on the bridge thread without posting and passes 2 to EditorPageHelper;
            // preloadEditorPage below posts the same call with 0.
            @JavascriptInterface
            fun showWebviewPage(url: String) {
                EditorPageHelper.showEditorActivity(requireActivity(), 2)
            }

            @JavascriptInterface
            fun hideWebviewPage(url: String) {
            }

            @JavascriptInterface
            fun isNativeSingleWebView(): Boolean {
                return false
            }

            // The LOADING type drives this fragment's own spinning progressBar; every other type
            // is delegated to the activity, and stopAnimation splits the same way.
            @JavascriptInterface
            fun playAnimation(type: String) {
                view?.post {
                    if (type == AnimationType.LOADING.getType()) {
                        startProgressBarAnimation()
                    } else {
                        (requireActivity() as NewMainActivity).playAnimation(type)
                    }
                }
            }

            @JavascriptInterface
            fun stopAnimation(type: String) {
                view?.post {
                    if (type == AnimationType.LOADING.getType()) {
                        stopProgressBarAnimation()
                    } else {
                        (requireActivity() as NewMainActivity).stopAnimation(type)
                    }
                }
            }

            // An empty URL is dropped before anything is posted.
            @JavascriptInterface
            fun playVideo(url: String) {
                if (url.isNotEmpty()) {
                    view?.post {
                        (requireActivity() as NewMainActivity).playVideo(url)
                    }
                }
            }

            // Stores the raw string in the manager's shared field directly on the bridge thread.
            @JavascriptInterface
            fun updateScreenSaverInfo(screenSaverInfo: String) {
                WebViewFragmentManager.screenInfoData = screenSaverInfo
            }

            // Relays a call from this page to the main fragment's page. With inputName "a", method
            // "b" and params "{}", the main WebView runs
            // "window.mainInterfaceManager.invokeFunction('a','b',{})". The JSON-encoded result
            // then goes to this fragment's window.receiveAsyncResult together with callbackId.
            // params and callbackId are inserted as raw JavaScript expressions, while inputName
            // and method are inserted inside single quotes. When this fragment is the main one,
            // both steps run in the same WebView.
            @JavascriptInterface
            fun callMainInterfaceMethod(
                inputName: String,
                method: String,
                callbackId: String,
                params: String
            ) {
                view?.post {
                    WebViewFragmentManager.getMainFragment().webView.evaluateJavascript(
                        "window.mainInterfaceManager.invokeFunction('" + inputName + "','" + method + "'," + params + ")"
                    ) { result ->  webView.evaluateJavascript("window.receiveAsyncResult(" + callbackId + "," + result + ")") { } }
                }
            }

            // Pops the page identified by url only while the fragment still has an activity and a
            // context when the posted block runs.
            @JavascriptInterface
            fun finishPage(url: String) {
                view?.post {
                    if (activity != null && context != null) {
                        WebViewFragmentManager.popWebView(url, requireActivity() as AppCompatActivity)
                    }
                }
            }

            // paramsJson must be a JSON object of string values; for example, key "k" with
            // {"n":"3"} is looked up with the map n to 3. A null or empty string uses the lookup
            // without parameters, and malformed JSON makes Gson throw out of this call.
            @JavascriptInterface
            fun i18n(key: String, paramsJson: String?): String? {
                if (!TextUtils.isEmpty(paramsJson)) {
                    val type = object : TypeToken<Map<String, String>>() {}.type
                    val params: Map<String, String> = GsonGetHelper.gson.fromJson(paramsJson, type)
                    return LanguageUtil.getLanguageStringWithParams(key, params)
                } else {
                    return LanguageUtil.getLanguageStringWithParams(key)
                }
            }

            // Checks the activity before posting, so a detached fragment ignores the request.
            @JavascriptInterface
            fun refreshAllSubWebView() {
                if (activity != null) {
                    view?.post {
                        WebViewFragmentManager.reloadEditorWebView(requireActivity() as AppCompatActivity)
                    }
                }
            }

            @JavascriptInterface
            fun preloadEditorPage() {
                view?.post {
                    EditorPageHelper.showEditorActivity(requireActivity(), 0)
                }
            }
        }, "LinkNative")
        WebViewCookieHelper.setWebView(webView, webView)
    }

    /**
     * Shared by onViewCreated and recreateWebView, so a replacement WebView gets the same settings
     * and clients. textZoom 100 keeps the page's text size independent of the system font scale.
     * Multiple-window support routes window.open and target=_blank links to onCreateWindow below.
     */
    @SuppressLint("SetJavaScriptEnabled")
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
            // Both overloads follow the same rule: they always return true, so the WebView never
            // navigates by itself. A URL that SchemaHelper does not consume is loaded explicitly
            // into the same view, and any navigation is dropped while the fragment is detached.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (activity == null) {
                    return true
                }
                val interceptSchemeUrl = SchemaHelper.handlerWebViewSchema(url, requireActivity())
                if (!interceptSchemeUrl) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                if (activity == null) {
                    return true
                }
                val url = request.url.toString()
                val interceptSchemeUrl = SchemaHelper.handlerWebViewSchema(url, requireActivity())
                if (!interceptSchemeUrl) {
                    view.loadUrl(url)
                }
                return true
            }

            // Runs on a WebView background thread and tries three sources in order:
            // FilePathHelper's local file for the adapted URL; for http URLs containing the main
            // path, the file under that path; and for file URLs ending in .js, the file itself
            // with a JavaScript MIME type. Anything else, and any exception such as a missing
            // file, falls through to the default network load.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest
            ): WebResourceResponse? {
                if (activity == null) {
                    return null
                }
                val url = request.url.toString()
                val fileInputStream =
                    FilePathHelper.readLocalFile(requireActivity(), adapterFileFetchUrl(url))
                if (fileInputStream != null) {
                    return WebResourceResponse(getMimeType(url), "utf-8", fileInputStream)
                }
                try {
                    if (url.startsWith("http")) {
                        if (url.contains("${ExtResHelper.getAppMainPath(requireActivity())}/") && !url.contains(
                                "/localhost/"
                            )
                        ) {
                            val path =
                                url.substring(url.lastIndexOf(ExtResHelper.getAppMainPath(requireActivity())))
                            var lastIndex = path.lastIndexOf("?")
                            val realPath = if (lastIndex > 0) {
                                path.substring(0, lastIndex)
                            } else {
                                path
                            }
                            val requestedFile = File(
                                UrlCoder.urlDecode(realPath, "UTF-8")
                                    .replace("//", "/")
                            )
                            if (isInsideFolder(
                                    requestedFile,
                                    ExtResHelper.getAppMainPath(requireActivity())
                                )
                            ) {
                                val fileInputStream = FileInputStream(requestedFile)
                                return WebResourceResponse(getMimeType(url), "UTF-8", fileInputStream)
                            }
                        }
                    } else if (url.startsWith("file://")) {
                        if (url.endsWith(".js")) {
                            val fileInputStream = FileInputStream(url.removePrefix("file://"))
                            return WebResourceResponse(
                                "application/javascript",
                                "utf-8",
                                fileInputStream
                            )
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
                return super.shouldInterceptRequest(view, request)
            }

            // After each load it saves cookies to storage, records the URL for debugging, tells
            // the page through window.openApi.onDidActive that it is active, reports crash
            // statistics, and runs the WebView version check, which in turn applies the saved
            // language.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                if (activity == null) {
                    return
                }
                CookieManager.getInstance().flush()
                DebugHelper.setCurrentUrl(url)
                webView.evaluateJavascript("window.openApi.onDidActive(true,false)", null)
                Statistic.reportWebCrash(requireContext(), view)
                checkWebViewVersion()
            }

            // A null detail counts as a system termination, with priority -1. Both branches return
            // true, which tells the WebView that the app has handled the loss, so the app process
            // is not killed; the old webView instance is destroyed and must not be used
            // afterwards.
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                System.out.println("onRenderProcessGone==========")

                // 获取崩溃详细信息
                val didCrash = detail?.didCrash() ?: false
                val rendererPriority = detail?.rendererPriorityAtExit() ?: -1

                XCSLog.e(TAG, "崩溃原因: " + if (didCrash) "进程崩溃" else "系统终止")
                XCSLog.e(TAG, "渲染器优先级: $rendererPriority")
                // 上报崩溃统计
                Statistic.saveWebCrash(requireContext())

                // 判断是系统终止还是进程崩溃
                if (didCrash) {
                    return handleWebViewCrash()
                } else {
                    return handleWebViewTermination()
                }
            }

            // Cancelling the handler means that a page whose certificate fails validation is never
            // shown.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                handler?.cancel()
            }
        }
        // onCreateWindow returns true because handleNewTargetWebsite always supplies the new
        // window's view through the transport message.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                handleNewTargetWebsite(resultMsg)
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri?>?>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                return true
            }
        }
    }

    /**
     * Detaches and destroys the dead WebView at once, then asks the user through a dialog that
     * cannot be dismissed and whose only button rebuilds it. If tearing down throws, the whole app
     * is restarted instead. It returns true on every path.
     */
    private fun handleWebViewCrash(): Boolean {
        try {
            // 崩溃时，直接销毁并重新创建WebView
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()

            // 显示崩溃提示
            view?.post {
                if (activity != null && !isDetached) {
                    AlertDialog.Builder(requireActivity())
                        .setTitle("页面加载出错")
                        .setMessage("页面遇到问题，是否重新加载？")
                        .setPositiveButton("重新加载") { _, _ ->
                            recreateWebView()
                        }
                        .setCancelable(false) // 禁止点击外面，确保用户选择
                        .show()
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // 如果重新创建也失败，只能重启App
            if (activity != null) {
                AppRestart().restartApp(requireActivity())
            }
            return true
        }
    }


    /**
     * Handles a system kill without a dialog: the old view is destroyed and a new one is built 500
     * ms later, provided the fragment is still attached.
     */
    private fun handleWebViewTermination(): Boolean {
        try {
            // 系统终止时，给系统一点时间清理
            XCSLog.w(TAG, "WebView 被系统终止，可能是内存不足")
            // 主动触发垃圾回收
            System.gc()
            // 销毁旧的WebView
            val parentView = webView.parent as? ViewGroup
            parentView?.removeView(webView)
            webView.destroy()

            // 延迟重新创建，给系统时间清理
            view?.postDelayed({
                if (activity != null && !isDetached) {
                    recreateWebView()
                }
            }, 500) // 延迟500ms

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // 如果重新创建也失败，只能重启App
            if (activity != null) {
                AppRestart().restartApp(requireActivity())
            }
            return true
        }
    }

    /**
     * Adds the new WebView at index 0, so it is drawn beneath its sibling views such as
     * progressBar, and assumes the fragment's root view is a ViewGroup. It then reapplies
     * setWebView and LinkNative; center was registered once and is left as it is. Unlike
     * reloadWebView, an empty "webUrl" loads nothing. Any failure restarts the app.
     */
    private fun recreateWebView() {
        try {
            // 重新创建一个新的WebView实例
            val newWebView = WebView(requireContext())
            newWebView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // 替换现有的WebView
            webView = newWebView
            (view as ViewGroup).addView(webView, 0)

            // 重新配置WebView
            setWebView()
            addNativeInterface()

            // 加载原始URL
            val webUrl = arguments?.getString("webUrl")
            if (!webUrl.isNullOrEmpty()) {
                loadUrl(webUrl)
            }

            XCSLog.d(TAG, "WebView 重新创建成功")

        } catch (e: Exception) {
            e.printStackTrace()
            if (activity != null) {
                AppRestart().restartApp(requireActivity())
            }
        }
    }

    /**
     * Builds a WebView that is never added to the layout and hands it back through
     * WebViewTransport; sendToTarget tells the opener's WebView to load the new window there. Its
     * client turns every navigation into openWebInApp, so the popup's content opens through the
     * activity. With a null message nothing is sent, and errors are swallowed.
     */
    private fun handleNewTargetWebsite(resultMsg: Message?) {
        try {
            val newTargetView = WebView(requireActivity())
            newTargetView.settings.setJavaScriptEnabled(true)
            newTargetView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    openWebInApp(url)
                    return true
                }
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    openWebInApp(url)
                    return true
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    handler?.cancel()
                }
            }
            var transport: WebViewTransport? = null
            if (resultMsg?.obj is WebViewTransport) {
                transport = resultMsg.obj as WebViewTransport
            }
            transport?.webView = newTargetView
            resultMsg?.sendToTarget()
        } catch (e: Throwable) {
        }
    }

    internal fun openWebInApp(url: String) {
        (requireActivity() as NewMainActivity).openWebInApp(url)
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator is appended to the base so that "/data/mx/a" is not treated as being inside
     * "/data/m", while "/data/m" itself and "/data/m/a" are.
     */
    private fun isInsideFolder(file: File, baseDir: String): Boolean {
        val basePath = File(baseDir).canonicalFile.path
        val targetPath = file.canonicalFile.path
        return targetPath == basePath ||
                targetPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }

    private fun adapterFileFetchUrl(url: String): String {
        return url.replace("http:/${ExtResHelper.getAppMainPath(requireActivity())}/", "")
    }

    /**
     * 获得url指向资源的MIME类型
     *
     * @param url url
     * @return MIME类型
     */
    private fun getMimeType(url: String): String {
        // An empty extension, or one MimeTypeMap does not know, yields the generic binary type;
        // the extension is lowercased first, so "A.JS" maps like "a.js".
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (!TextUtils.isEmpty(extension)) {
            val mimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
            return mimeType ?: "application/octet-stream"
        }
        return "application/octet-stream" //文档类型未知
    }

    /**
     * The script keeps the last user-agent token matching "chrome" in any case, so
     * "Chrome/120.0.6099.43" gives 120; with no such token it returns 100, which never triggers
     * the dialog. A result below 89 shows the blocking dialog. A non-integer result makes toInt
     * throw, and the delayed setAppLanguage is then skipped because it is scheduled after the
     * parse. This runs on every page finish.
     */
    private fun checkWebViewVersion() {
        webView.evaluateJavascript(
            "function getChromeVersion() {\n" +
                    "    var arr = navigator.userAgent.split(' '); \n" +
                    "    var chromeVersion = '';\n" +
                    "    for(var i=0;i < arr.length;i++){\n" +
                    "        if(/chrome/i.test(arr[i]))\n" +
                    "        chromeVersion = arr[i]\n" +
                    "    }\n" +
                    "    if(chromeVersion){\n" +
                    "        return Number(chromeVersion.split('/')[1].split('.')[0]);\n" +
                    "    } else {\n" +
                    "        return 100;\n" +
                    "    }\n" +
                    "}\n" +
                    "getChromeVersion();"
        ) { value: String ->
            try {
                System.out.println("webViewVersion = $value")
                if (!TextUtils.isEmpty(value)) {
                    val version = value.toInt()
                    if (version < 89) {
                        showLowWebViewVersionDialog()
                    }
                }
                webView.postDelayed({
                    if (activity != null && context != null && !isDetached) {
                        setAppLanguage()
                    }
                }, 100)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity.
     */
    private fun showLowWebViewVersionDialog() {
        webView.post {
            if (activity != null && context != null) {
                val builder = AlertDialog.Builder(requireActivity())
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setMessage(getString(R.string.str_webview_version_tip))
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.i_know) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    requireActivity().finish()
                }
                builder.show()
            }
        }
    }

    /**
     * Reads the saved language; when none is saved, an empty string is passed on to LanguageUtil.
     */
    private fun setAppLanguage() {
        val savedLanguage = SPUtil.getInstance(requireContext()).getString("language_save", "")
        LanguageUtil.setLanguage(requireContext(), savedLanguage)
    }

    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // 响应
    override fun response(response: WebResponse) {
        val json: String = Gson().toJson(WebResult("response", response))
        webView.post {
            XCSLog.d("MBXLink", "response: $json")
            webView.evaluateJavascript(
                "for (let i = 0; i < window.frames.length; i++) {\n" +
                        "const iframeWindow = window.frames[i];\n" +
                        "iframeWindow.postMessage({ 'from': 'app', 'resultData': $json }, '*');\n" +
                        "}\n" +
                        "window.openApi.linkNativeCallBack($json)", null
            )
        }
    }

    // 发送事件
    override fun send(event: MBEvent) {
        val json: String = Gson().toJson(WebResult("event", event))
        webView.post {
            XCSLog.d("MBXLink", "event: $json")
            webView.evaluateJavascript(
                "for (let i = 0; i < window.frames.length; i++) {\n" +
                        "const iframeWindow = window.frames[i];\n" +
                        "iframeWindow.postMessage({ 'from': 'app', 'resultData': $json }, '*');\n" +
                        "}\n" +
                        "window.openApi.linkNativeCallBack($json)", null
            )
        }
    }

    /**
     * The page gets the first chance to handle back. Only a JavaScript true, which
     * evaluateJavascript returns as the text "true", stops native handling. Otherwise history is
     * walked back unless the route is "/". At the root, index.html sends the task to the
     * background and keeps it alive, while any other page pops itself by pageName.
     */
    fun onBackPressed() {
        webView.evaluateJavascript(
            "window.openApi.onBackPressed()"
        ) { value: String ->
            // 如果网页消费了回退事件，则不执行原生的回退逻辑
            if ("true" == value) {
                return@evaluateJavascript
            }

            // 检查 WebView 是否可以回退
            if (webView.canGoBack() && currentWebPath != "/") {
                webView.goBack()
            } else { // WebView 无法再回退，说明是根页面
                if (pageName == "index.html") {
                    requireActivity().moveTaskToBack(true)
                } else {
                    WebViewFragmentManager.popWebView(pageName, requireActivity() as AppCompatActivity)
                }
            }
        }
    }

    /**
     * Stops the keyboard listener and spinner before tearing the WebView down.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 停止键盘监听
        keyboardHeightDetector.stopListening()
        // 停止并清理所有动画
        stopProgressBarAnimation()
        destroyWebView()
    }

    /**
     * Loads about:blank to stop the current page, then removes the view and destroys it. If a
     * crash handler has already detached the view, the ViewGroup cast throws; the exception is
     * caught and printed, and the remaining cleanup is skipped.
     */
    private fun destroyWebView() {
        try {
            if (webView != null) {
                // 在销毁前清理所有资源
                webView.apply {
                    // 停止加载
                    loadUrl("about:blank")
                    onPause()
                    onResume()

                    // 从父布局移除
                    (parent as ViewGroup).removeView(this)

                    // 清理所有监听器
                    setOnTouchListener(null)
                    setOnKeyListener(null)
                    setOnFocusChangeListener(null)

                    // 清理客户端
                    webChromeClient = null
                    webViewClient = object: WebViewClient() {}

                    // 移除所有子视图
                    removeAllViews()

                    // 清理历史记录
                    clearHistory()

                    // 清理缓存
                    clearCache(true)

                    // 清理绘图缓存
                    destroyDrawingCache()

                    // 最后销毁WebView
                    destroy()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 处理横竖屏切换或深色模式切换
    @SuppressLint("UseRequireInsteadOfGet")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        notifyThemeToWeb()
    }

    /**
     * Extracts the night bits from uiMode. Switching to dark runs onDarkModeNativeChange(true)
     * once, and further calls with the same mode return early because isDarkMode already matches.
     */
    private fun notifyThemeToWeb() {
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isDark = nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        if (isDarkMode == isDark) {
            return
        }
        isDarkMode = isDark
        val script = "window.openApi.onDarkModeNativeChange($isDark)"
        webView.evaluateJavascript(script) { }
    }

    /**
     * Spins the progressBar one full turn per second, at constant speed, without end. A second
     * LOADING request while the animation is running only keeps the view visible and does not
     * start another animator.
     */
    private fun startProgressBarAnimation() {
        progressBar.visibility = View.VISIBLE

        if (progressBarAnimator?.isRunning == true) {
            // 已经在做动画了
            return
        }

        val animator = ObjectAnimator.ofFloat(progressBar, "rotation", 0f, 360f).apply {
            duration = 1000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
        }
        animator.start()
        progressBarAnimator = animator
    }

    /**
     * With no animator running, this just hides the view and clears the reference, so onDestroy
     * can call it unconditionally.
     */
    private fun stopProgressBarAnimation() {
        if (progressBarAnimator?.isRunning == true) {
            progressBarAnimator?.cancel()
        }
        progressBar.visibility = View.GONE
        progressBarAnimator = null
    }
}
