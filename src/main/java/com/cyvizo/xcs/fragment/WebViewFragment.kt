/*
 * Shows one web page inside an Android fragment and connects that page's JavaScript to native
 * services. The page sends messages through a JavaScript object named "LinkNative". Each message
 * goes to a MiddleCenter, which passes it to the registered services. Replies come back through
 * response and send, which turn them into JSON with Gson and run script in the page and in every
 * frame. File pickers, camera permission and fullscreen video keep their pending state in fields
 * that the WebView callbacks and the activity-result launchers share. The view binding is used
 * between onCreateView and onDestroyView, and the WebView is destroyed in onDestroyView.
 */
package com.cyvizo.xcs.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBEvent
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MiddleCenter
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.mbmiddleware.WebResult
import com.cyvizo.xcs.ILoginResult
import com.cyvizo.xcs.MBServiceMaterialType
import com.cyvizo.xcs.MBServiceXAppType
import com.cyvizo.xcs.MBServiceXNativeType
import com.cyvizo.xcs.R
import com.cyvizo.xcs.base.BaseActivity
import com.cyvizo.xcs.databinding.FragmentWebviewBinding
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.login.ErrorResult
import com.cyvizo.xcs.login.SuccessResult
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.NetworkUtils
import com.cyvizo.xcs.util.WebViewCookieHelper
import com.cyvizo.xcs.util.XcsPermissionUtil
import com.cyvizo.xcs.util.copyToClipboard
import com.cyvizo.xcs.util.exitFullScreen
import com.cyvizo.xcs.util.isFullScreen
import com.cyvizo.xcs.util.openDefaultBrowser
import com.cyvizo.xcs.util.setFullScreen
import com.cyvizo.xcs.util.showToast
import com.cyvizo.xcs.util.showWebviewMore
import com.cyvizo.xcs.util.schema.SchemaHelper
import com.cyvizo.xlink.core.util.PermissionUtil
import java.io.File

/**
 * Implements MBResponseDelegate so that the MiddleCenter held in center can push results and
 * events back into the page through response and send.
 */
class WebViewFragment : Fragment(), MBResponseDelegate {

    private var _binding: FragmentWebviewBinding? = null
    /**
     * The non-null accessor throws when _binding is null, so it can only be used while the binding
     * is set.
     */
    private val binding get() = _binding!!

    /**
     * This public handle reads through binding, so callers can only use it while the fragment's
     * view exists.
     */
    val webView get() = binding.webView

    /**
     * Starts as a no-op lambda. It is called once in onViewCreated, after the first loadUrl and
     * the cookie setup, so onWebViewInit only takes effect if it is called before that point.
     */
    private var onWebViewInitCallback: ((WebView) -> Unit)? = {}

    /**
     * Records whether the window was already fullscreen when a video went fullscreen, so that
     * onHideCustomView leaves fullscreen only if it turned it on.
     */
    private var isFullScreenBefore: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentWebviewBinding.inflate(inflater, container, false)
        // The reload and network-error labels come from LanguageUtil lookups, not from the
        // layout's own text.
        _binding!!.tvReload.text = LanguageUtil.getLanguageString("app_v2_2.reload")
        _binding!!.tvNetworkErrorRetry.text =
            LanguageUtil.getLanguageString("app_v2_2.please_check_network_1")
        return _binding!!.root
    }

    fun onWebViewInit(callback: (WebView) -> Unit) {
        onWebViewInitCallback = callback
    }

    /**
     * Holds the view while a page video is in fullscreen. It also acts as the guard that rejects a
     * second onShowCustomView while one view is already shown.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Holds the one file-chooser answer still owed to the page. onActivityCallBack sends that
     * answer and then clears this field.
     */
    private var mValueCallbackUris: ValueCallback<Array<Uri?>?>? = null

    /**
     * Assigned in onViewCreated. The camera launcher reads it, which works because the chooser
     * dialog can only open after the view exists.
     */
    private lateinit var cameraPicUri: Uri

    /**
     * Keeps the latest WebView permission request, so the asynchronous system permission result
     * can grant or deny it later.
     */
    private var permissionRequest: PermissionRequest? = null
    /**
     * TakePicture writes the photo into cameraPicUri. On success that URI goes back to the page;
     * on failure null goes back, which cancels the page's file input.
     */
    private val requestPictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) {
            if (it) {
                onActivityCallBack(cameraPicUri)
            } else {
                onActivityCallBack(null)
            }
        }
    private val requestFileLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) {
            onActivityCallBack(it)
        }
    private val selectPictureLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) {
            onActivityCallBack(it)
        }
    /**
     * A cancelled pick, or an OK result with no data, reaches onActivityCallBack as null.
     */
    private val albumLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                onActivityCallBack(it.data?.data)
            } else {
                onActivityCallBack(null)
            }
        }

    private var PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)
    private val permissionResultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            var granted = true
            permissions.entries.forEach {
                if (PERMISSIONS_REQUIRED.contains(it.key) && !it.value) granted =
                    false
            }
            if (!granted) {
                permissionRequest?.deny()
                Toast.makeText(context, "Permission request denied", Toast.LENGTH_LONG).show()
                PermissionUtil.openAppDetailPage(requireActivity())
            } else {
                // Grants only video capture, which matches the only resource onPermissionRequest
                // sends to this launcher.
                permissionRequest?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            }
        }
    /**
     * Built with this fragment as its MBResponseDelegate, so calls to center.receive can come back
     * through response or send.
     */
    private val center = MiddleCenter(this)

    companion object {
        // The "url" and "showHeader" arguments set here are read again by onViewCreated and by
        // loadUrl.
        fun getFragment(url: String, showHeader: Boolean = true): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = Bundle().apply {
                putString("url", url)
                putBoolean("showHeader", showHeader)
            }
            return fragment
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getBoolean returns false for a missing key, so arguments without "showHeader"
        // hide the header. When arguments is null, the comparison is false and a header is shown.
        if (arguments?.getBoolean("showHeader") == false) {
            binding.header.visibility = View.GONE
        } else {
            val url = arguments?.getString("url")
            // URLs containing "linkType=help" get header2, whose back button closes the page when
            // there is no history. All other URLs get header1.
            if (url?.contains("linkType=help") == true) {
                binding.header2.visibility = View.VISIBLE
            } else {
                binding.header1.visibility = View.VISIBLE
            }
        }

        // The picture folder is created up front so that FileProvider can map the camera file
        // inside it.
        val fileDir = File(requireActivity().getExternalFilesDir(null), "picture")
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        val picFile = File(requireActivity().getExternalFilesDir(null), "picture/camera.jpg")
        // A leftover camera.jpg is replaced with an empty file so that an older photo is not
        // handed back to the page.
        if (picFile.exists()) {
            picFile.delete()
            picFile.createNewFile()
        }
        // getUriForFile throws unless a FileProvider with the authority packageName +
        // ".fileProvider" covers this path.
        cameraPicUri = FileProvider.getUriForFile(
            requireContext(),
            requireActivity().packageName + ".fileProvider",
            picFile
        )
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        loadUrl()
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        // The cast requires the host activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        WebViewCookieHelper.setWebView(binding.webView, (requireActivity() as BaseActivity).getWebView())

        onWebViewInitCallback?.invoke(binding.webView)

        binding.ivLeft.setOnClickListener {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            }
        }

        // goBack finishes asynchronously, so the icons are refreshed after 50 ms, once canGoBack
        // reflects the new history. With no history, the button closes the page instead.
        binding.header2BackBtn.setOnClickListener {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
                binding.webView.postDelayed({
                    setCloseButtonStatus(binding.webView)
                }, 50)
            } else {
                finishPage()
            }
        }

        binding.ivRight.setOnClickListener {
            if (binding.webView.canGoForward()) {
                binding.webView.goForward()
            }
        }
        binding.moreIv.setOnClickListener {
            try {
                // The three lambdas are, in order: reload and hide the error overlay, copy the
                // current URL (an empty string if there is none), and open the URL in the default
                // browser.
                requireActivity().showWebviewMore({
                    binding.webView.reload()
                    binding.reloadContainer.visibility = View.GONE
                }, {
                    requireActivity().showToast(LanguageUtil.getLanguageString("app_v2_2.copy_succeeded"))
                    requireActivity().copyToClipboard(binding.webView.url ?: "")
                }, {
                    requireActivity().openDefaultBrowser(binding.webView.url ?: "")
                })
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        binding.closeIv.setOnClickListener {
            finishPage()
        }

        // 启用 JavaScript、启用多窗口等
        with(binding.webView.settings) {
            // JavaScript must be on for the LinkNative bridge and for the history scripts injected
            // in onPageFinished.
            javaScriptEnabled = true

            domStorageEnabled = true // 启用 DOM Storage
            databaseEnabled = true // 启用数据库存储
            allowUniversalAccessFromFileURLs = true
            allowFileAccessFromFileURLs = true
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true) // 支持缩放功能，具体参照Android官方API文档
            builtInZoomControls = true // 对于WebView，需要注意builtInZoomControls和displayZoomControls的使用
            displayZoomControls = false // 隐藏缩放控件
            loadWithOverviewMode = true
            useWideViewPort = true
            textZoom = 100
            // Lets page media start playing without a tap.
            mediaPlaybackRequiresUserGesture = false
        }
        binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Downloads are never saved here. Only URLs starting with "http" are handed to the
        // browser, and every other URL is dropped.
        binding.webView.setDownloadListener { url, _, _, _, _ ->
            if (TextUtils.isEmpty(url)) {
                return@setDownloadListener
            }
            if (url.startsWith("http")) {
                IntentUtil.openBrowser(requireActivity(), url)
            }
        }
        // 拦截点击，避免穿透到下层的WebView
        binding.reloadContainer.setOnClickListener { }
        // Reloads the original argument URL through loadUrl, not the page the user had navigated
        // to.
        binding.tvReload.setOnClickListener {
            // 重新加载当前页面
            loadUrl()
            binding.reloadContainer.visibility = View.GONE
            binding.header2TitleTv.visibility = View.VISIBLE
        }
        binding.webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String,
            ): Boolean {
                // Returning true means the WebView never navigates by itself. A URL that
                // SchemaHelper does not handle is loaded explicitly in this same WebView. The
                // overload below applies the same rule to WebResourceRequest.
                if (!SchemaHelper.handlerWebViewSchema(url, activity)) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                if (!SchemaHelper.handlerWebViewSchema(url, activity)) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // shouldInterceptRequest runs off the UI thread for every resource request, so the
                // icon update is posted. Returning super keeps the default network loading.
                view.post {
                    setCloseButtonStatus(view)
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each navigation restarts the progress bar from 0.
                binding.progressBar.progress = 0
                binding.progressBar.visibility = View.VISIBLE
                setCloseButtonStatus(view)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                binding.progressBar.visibility = View.INVISIBLE
                // Writes cookies to persistent storage each time a page finishes loading.
                CookieManager.getInstance().flush()
                // Injected script does not survive navigation, so the listeners are added again
                // after every finished page.
                listenerUrlChange(view)
            }

            // Wraps history.pushState and history.replaceState so they fire window events, and
            // both events call LinkNative.hashChange. Together with onhashchange, this keeps the
            // back and forward icons current when a single-page app changes its route without
            // loading a new page.
            private fun listenerUrlChange(view: WebView) {
                view.loadUrl("javascript:window.onhashchange = function() { window.LinkNative.hashChange(); };")
                //定义变量 event event.arguments 是一个数组，数组内容就是 onpushState 传入的三个参数
                val historyStateScript = """const _historyWrap = function(type) {
  const orig = history[type];
  const e = new Event(type);
  return function() {
    const rv = orig.apply(this, arguments);
    e.arguments = arguments;
    window.dispatchEvent(e);
    return rv;
  };
};
history.pushState = _historyWrap('pushState');
history.replaceState = _historyWrap('replaceState');
window.addEventListener('pushState', function(e) {
  window.LinkNative.hashChange();
});
window.addEventListener('replaceState', function(e) {
  window.LinkNative.hashChange();
});
"""
                //添加该JS脚本
                view.loadUrl("javascript:$historyStateScript")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                try {
                    // The offline overlay appears only when the device reports no connection.
                    // Errors while online leave the page as it is. The try block also covers
                    // binding use after the view has gone.
                    if (!isDetached && !NetworkUtils.isNetworkConnected(context)) {
                        binding.reloadContainer.visibility = View.VISIBLE
                        view?.stopLoading()
                        binding.header2TitleTv.visibility = View.INVISIBLE
                    }
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            }
        }
        binding.webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                binding.progressBar.progress = newProgress
            }

            // 添加对video的支持
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                try {
                    // A second fullscreen request while one is showing is refused at once through
                    // its callback.
                    if (mCustomView != null) {
                        callback?.onCustomViewHidden()
                        return
                    } else {
                        if (activity is AppCompatActivity) {
                            // A missing window counts as already fullscreen, so onHideCustomView
                            // will then skip exitFullScreen.
                            isFullScreenBefore = activity?.window?.isFullScreen() ?: true
                            if (activity?.window?.isFullScreen() == false) {
                                activity?.window?.setFullScreen()
                            }
                        }

                        mCustomView = view
                        binding.videoRoot.visibility = View.VISIBLE
                        binding.videoRoot.addView(mCustomView)
                        mCustomViewCallback = callback
                        // Forces landscape for the video. onHideCustomView later forces portrait
                        // rather than restoring the earlier orientation.
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onHideCustomView() {
                try {
                    // Nothing to undo unless onShowCustomView stored a view.
                    if (mCustomView == null) return
                    if (activity is AppCompatActivity) {
                        if (!isFullScreenBefore) {
                            activity?.window?.exitFullScreen()
                        }
                    }
                    mCustomView?.visibility = View.GONE
                    binding.videoRoot.removeView(mCustomView)
                    binding.videoRoot.visibility = View.GONE
                    // Tells the WebView its fullscreen view is gone, before mCustomView is
                    // cleared.
                    mCustomViewCallback?.onCustomViewHidden()
                    mCustomView = null
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                super.onHideCustomView()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri?>?>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier pending callback is answered with null first, so that the page's
                // previous file input ends before the new one is stored.
                if (mValueCallbackUris != null) {
                    mValueCallbackUris?.onReceiveValue(null)
                    mValueCallbackUris = null
                }
                mValueCallbackUris = filePathCallback
                fileChooserParams?.acceptTypes?.let { it ->
                    val accept = it.map {
                        var simpleType: String
                        if (it.contains(".")) {
                            simpleType = it.split(".").last()
                        } else {
                            simpleType = it
                        }

                        val type =
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(simpleType) ?: ""
                        return@map type
                    }

                    showChooseDialog(accept.toTypedArray())
                }
                // Returning true tells the WebView this code will answer filePathCallback.
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val line = consoleMessage?.lineNumber()
                val msg = consoleMessage?.message()
                // Every console message is logged at error level with its source line, whatever
                // its own level.
                XCSLog.e("WebviewConsole", "$line -> $msg")
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                this@WebViewFragment.permissionRequest = request;
                // Only video capture is handled; a request without it is denied. If the camera is
                // already allowed, the request is granted at once. Otherwise the system prompt
                // decides, through permissionResultLauncher.
                if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            android.Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        permissionResultLauncher.launch(PERMISSIONS_REQUIRED)
                    } else {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    }
                } else {
                    request.deny()
                }
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                super.onReceivedTitle(view, title)
                // Empty titles keep the previous header text, and titles containing
                // "linkType=help" are not shown.
                if (TextUtils.isEmpty(title)) {
                    return
                }
                if (title!!.contains("linkType=help")) {
                    //help页面不内嵌webTitle
                } else {
                    binding.header2TitleTv.text = title
                }
            }
        }

        // The bridge is set up after both clients are installed, during the same onViewCreated.
        initNativeInterface()
    }

    /**
     * Shows white icons when there is history to move through and grey icons when there is not.
     * With no back history, header2's button shows a close icon, matching its click handler, which
     * then calls finishPage.
     */
    private fun setCloseButtonStatus(view: WebView) {
        if (view.canGoBack()) {
            binding.ivLeft.setImageResource(R.mipmap.broswer_left_white)
            binding.header2BackBtn.setImageResource(R.mipmap.broswer_left_white)
        } else {
            binding.ivLeft.setImageResource(R.mipmap.broswer_left_gray)
            binding.header2BackBtn.setImageResource(R.mipmap.icon_close_white)
        }
        if (view.canGoForward()) {
            binding.ivRight.setImageResource(R.mipmap.broswer_right_white)
        } else {
            binding.ivRight.setImageResource(R.mipmap.broswer_right_gray)
        }
    }

    private fun loadUrl() {
        val url = arguments?.getString("url", null)
        // A missing "url" argument closes the fragment. An empty string leaves the WebView blank
        // but open.
        if (url == null) {
            finishPage()
            return
        }
        if (!TextUtils.isEmpty(url)) {
            binding.webView.loadUrl(url)
        }
    }

    private fun initNativeInterface() {
        registerNativeService()
        addNativeInterface()
    }

    private fun registerNativeService() {
        (activity as? BaseActivity)?.let {
            center.register(
                arrayListOf(
                    MBServiceXAppType(
                        it,
                        notifyCurrentWebPathChange = {
                        },
                        reloadWebView = {
                            if (binding.webView == null) return@MBServiceXAppType
                            binding.webView?.postDelayed({
                                // Runs 550 ms after the page asks, on the WebView's own message
                                // queue.
                                binding.webView.reload()
                            }, 550L)
                        },
                        startLocalService = {
                        }),
                    MBServiceXNativeType(it, { url ->
                        (activity as BaseActivity).openWebInApp(url)
                    }),
                    MBServiceMaterialType(it)
                )
            )
        }
    }

    private fun addNativeInterface() {
        // Methods of this object are called from the page as window.LinkNative on a WebView
        // background thread, so any UI work is posted to the main thread.
        binding.webView.addJavascriptInterface(object : Any() {

            @android.webkit.JavascriptInterface
            fun postMessage(data: String) {
                //接收JS传来的数据，交由MiddleCenter类处理
                activity?.let {
                    // The raw string from the page is handed on unparsed. Nothing is sent once the
                    // fragment is detached and activity is null.
                    center.receive(it, data)
                }
            }

            /**
             * 监听hash值方法，在onpagefinished标签内添加JS脚本，该脚本调用了该方法
             * 该方法刷新返回、前进按钮的状态
             */
            @android.webkit.JavascriptInterface
            fun hashChange() {
                // Posted through the fragment's view, so the call does nothing after that view is
                // gone.
                view?.post {
                    setCloseButtonStatus(binding.webView)
                }
            }

            @android.webkit.JavascriptInterface
            fun getDeviceBrand(): String {
                return Build.BRAND
            }

        }, "LinkNative")
    }

    /**
     * Each non-null result is sent to ILoginResult's loginSuccess or loginError through
     * center.onCallback, whose lambda invokes the method m on s with the result. If both results
     * are given, both are dispatched.
     */
    fun executeLoginEvent(loginSuccess: SuccessResult? = null, loginError: ErrorResult? = null) {
        if (loginSuccess != null)
            center.onCallback(ILoginResult::class.java, "loginSuccess", { m, s ->
                m.invoke(s, loginSuccess)
            }, loginSuccess::class.java)
        if (loginError != null)
            center.onCallback(ILoginResult::class.java, "loginError", { m, s ->
                m.invoke(s, loginError)
            }, loginError::class.java)
    }

    //选择本地文件，相机，相册 功能
    private fun showChooseDialog(acceptType: Array<String>?) {
        // A null or empty type list returns without a dialog. The stored callback then stays
        // unanswered until the next chooser replaces it.
        acceptType ?: return
        if (acceptType.isEmpty()) return

        val items = arrayOf(
            LanguageUtil.getLanguageString("app_v2_2.camera_1"),
            LanguageUtil.getLanguageString("app_v2_2.photos_1"),
            LanguageUtil.getLanguageString("app_v2_2.my_system_files")
        )
        // The item order fixes the indexes: 0 is the camera, 1 is the photo album and 2 is any
        // file. The camera branch asks for permission first and answers null if it is refused.
        val dialog = AlertDialog.Builder(requireActivity()).setItems(items) { dialog, which ->
            when (which) {
                0 -> {
                    XcsPermissionUtil.grantCameraPermission(requireActivity()) { granted ->
                        if (granted) {
                            requestPictureLauncher.launch(cameraPicUri)
                        } else {
                            onActivityCallBack(null)
                        }
                    }
                }
                1 -> {
                    startAlbum()
                }
                2 -> {
                    requestFileLauncher.launch(arrayOf("*/*"))
                }
            }
        }.create()

        // Dismissing the dialog with back or an outside tap answers null. Picking an item does not
        // cancel it, so the chosen launcher gives the answer.
        dialog.setOnCancelListener {
            onActivityCallBack(null)
        }
        dialog.show()
    }

    private fun startAlbum() {
        val intent  = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        albumLauncher.launch(intent)
    }

    fun finishPage() {
        // Posting through the fragment's view means nothing happens once that view is null. The
        // fragment is removed from the activity's fragment manager, and the webViewFl container is
        // hidden.
        view?.post {
            activity?.let {
                it.supportFragmentManager.beginTransaction()
                    .remove(this)
                    .commit()
            }

            activity?.findViewById<View>(R.id.webViewFl)?.visibility = View.GONE
        }
    }

    /**
     * Sends exactly one answer, either a one-element array or null, and clears the field so the
     * same callback is never answered twice.
     */
    private fun onActivityCallBack(uri: Uri?) {
        if (uri == null) {
            mValueCallbackUris?.onReceiveValue(null)
            mValueCallbackUris = null
            return
        }
        mValueCallbackUris?.onReceiveValue(arrayOf(uri))
        mValueCallbackUris = null
    }

    // 生命周期，webview回收，释放WebView所占用的内存
    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, while the binding still refers to the WebView.
        destroyWebView()
    }

    override fun response(response: WebResponse) {
        // evaluateJavascript has to run on the UI thread, so the call is posted. The JSON is
        // written in as an object literal and sent to each frame with postMessage, then passed to
        // window.openApi.linkNativeCallBack in the top page.
        binding.webView.post {
            val result = WebResult("response", response)
            val json = Gson().toJson(result)
            XCSLog.d("MBXLink", "response: $json")
            binding.webView.evaluateJavascript(
                "for (let i = 0; i < window.frames.length; i++) {\n" +
                        "const iframeWindow = window.frames[i];\n" +
                        "iframeWindow.postMessage({ 'from': 'app', 'resultData': $json }, '*');\n" +
                        "}\n" +
                        "window.openApi.linkNativeCallBack($json)",
                null
            )
        }
    }

    override fun send(event: MBEvent) {
        binding.webView.post {
            // Same delivery as response, but wrapped as "event" instead of "response".
            val result = WebResult("event", event)
            val json = Gson().toJson(result)
            XCSLog.d("MBXLink", "event: $json")
            binding.webView.evaluateJavascript(
                "for (let i = 0; i < window.frames.length; i++) {\n" +
                        "const iframeWindow = window.frames[i];\n" +
                        "iframeWindow.postMessage({ 'from': 'app', 'resultData': $json }, '*');\n" +
                        "}\n" +
                        "window.openApi.linkNativeCallBack($json)",
                null
            )
        }
    }

    /**
     * 彻底销毁WebView：加载空白页、从父容器移除并释放资源
     */
    private fun destroyWebView() {
        // Loads a blank page, detaches the WebView from its parent, stops loading, switches
        // JavaScript off, clears history and cache, and removes child views before destroy. After
        // destroy, the binding still refers to this WebView, so it must not be used again.
        binding.webView.apply {
            //加载空白页
            loadUrl("about:blank")
            //从父容器中移除
            val parent = parent
            if (parent != null) {
                (parent as ViewGroup).removeView(this)
            }

            //停止加载
            stopLoading()
            //禁用JS
            settings.javaScriptEnabled = false
            clearHistory()
            //清除缓存
            clearCache(true)
            //清除内容
            removeAllViewsInLayout()
            removeAllViews()
            // Dropping the chrome client stops further progress, title and fullscreen callbacks
            // from reaching this fragment.
            webChromeClient = null
            destroy()
        }
    }
}
