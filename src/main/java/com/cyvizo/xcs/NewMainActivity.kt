/*
 * Runs the app's main screen: a web page served from a local HTTP server, with a video player, a
 * confetti overlay, a splash layout and a lock screen drawn over other apps. onCreate applies the
 * per-screen-size device settings, binds the USB service and builds the views. It then starts
 * initWebService, which copies assets on an IO thread and switches to the main thread to start
 * ServerManager. The server's port callback sets FilePathHelper.httpBaseUrl and shows the page in
 * the multi or single web view mode. Login results, permission results, activity results and back
 * presses are routed to whichever web fragment is showing. The companion holds process-wide state:
 * the launched flag, the video cache and the web view mode.
 */
package com.cyvizo.xcs

import android.app.smdt.SmdtManagerNew
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.Toast
import android.widget.VideoView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import com.cyvizo.xcs.ad.AdUtil
import com.cyvizo.xcs.ad.AdWifiUtil
import com.cyvizo.xcs.aoa.UsbService
import com.cyvizo.xcs.base.BaseActivity
import com.cyvizo.xcs.data.AnimationType
import com.cyvizo.xcs.editor.EditorPageHelper
import com.cyvizo.xcs.fragment.MainWebViewFragment
import com.cyvizo.xcs.fragment.WebViewFragment
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.login.ErrorResult
import com.cyvizo.xcs.login.LoginHelper
import com.cyvizo.xcs.login.LoginType
import com.cyvizo.xcs.login.SuccessResult
import com.cyvizo.xcs.screenlock.LockScreenManager
import com.cyvizo.xcs.usb.isUsbDebug
import com.cyvizo.xcs.usb.usbDebugUrl
import com.cyvizo.xcs.util.AssetCopyUtil
import com.cyvizo.xcs.util.AssetResourceHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.debug.DebugHelper
import com.cyvizo.xcs.util.hotspots.HotspotUtil
import com.cyvizo.xcs.util.splash.SplashHelper
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import com.cyvizo.xcs.view.ConfettiAnimationView
import com.cyvizo.xcs.web.ServerManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewMainActivity : BaseActivity() {
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy. It lives in the companion, so it reflects the
         * last activity created or destroyed rather than any one instance.
         */
        var launched = false
        private const val TAG = "NewMainActivity"
        const val REQUEST_PICTURE_CODE = 100
        const val REQUEST_CAMERA_CODE = 101
        const val REQUEST_EDIT_CODE = 102
        const val REQUEST_FILE_CODE = 110
        const val REQUEST_SYSTEM_FILE_CODE = 120

        const val REQUEST_COPY_FILE_CODE = 130

        const val REQUEST_CAMERA_CORRECT_CODE = 140

        const val REQUEST_CAMERA_EDIT_CODE = 150

        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes. The L suffix makes the product a Long, which the
         * LRU evictor takes.
         */
        private const val CACHE_SIZE = 100L * 1024 * 1024 // 100MB in bytes

        const val REQUEST_SELECT_PHOTO_FROM_SYSTEM = 160

        const val REQUEST_OVERLAY_PERMISSION = 1000

        /**
         * Built once per process and never released here. Only one SimpleCache may hold a given
         * folder at a time, so a recreated activity reuses this instance instead of opening a
         * second one on exoplayer_cache.
         */
        private var simpleCache: SimpleCache? = null

        /**
         * Lazily creates the shared cache in the external cache dir on the first call. The evictor
         * drops the least recently used content once the 100MB limit is passed.
         */
        fun getCache(context: Context): SimpleCache {
            if (simpleCache == null) {
                val cacheDir = File(context.externalCacheDir, "exoplayer_cache")
                val evictor = LeastRecentlyUsedCacheEvictor(CACHE_SIZE)
                simpleCache = SimpleCache(cacheDir, evictor)
            }
            return simpleCache!!
        }
        /**
         * Chooses showMultiWebView or showSingleWebView when the server starts, and where
         * getWebView looks. It is also passed to AdWifiUtil.initialize in onCreate.
         */
        var isMultiWebView = true
    }
    /**
     * Resolved lazily, so it must not be read before setContentView runs in onCreate. The property
     * keeps the reference after hideLoadingLayout detaches the view, which lets showLoadingLayout
     * attach it again.
     */
    private val loadingLayout: ViewGroup by lazy { findViewById(R.id.loadingLayout) }
    private val containerRoot: ViewGroup by lazy { findViewById(R.id.container_root) }
    /**
     * Null between hideLoadingLayout and the next showLoadingLayout, which builds a new one.
     */
    private var splashHelper: SplashHelper? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        XCSLog.d(TAG, "onCreate: $this")
        overridePendingTransition(0, 0)
        launched = true

        // Must run before the size checks below, because they reach the instance through
        // AdWifiUtil.get().
        AdWifiUtil.initialize(this, isMultiWebView)

        // 32-inch devices also get the SmdtManagerNew bar, location, Wi-Fi and Bluetooth settings.
        // 12-inch devices get only the system info check.
        if (AdUtil.instance.is32Inch(this)) {
            AdWifiUtil.get()?.enableSystemInfoCheck(true)
            initSMDT()
        }
        if(AdUtil.instance.is12Inch(this)){
            AdWifiUtil.get()?.enableSystemInfoCheck(true)
        }

        val usbServiceIntent = Intent(this, UsbService::class.java)
        // BIND_AUTO_CREATE starts UsbService if it is not running. onDestroy unbinds the same lazy
        // connection object.
        bindService(usbServiceIntent, usbServiceConnection, Context.BIND_AUTO_CREATE)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_new_main)
        // Remote WebView debugging is on only when the installed build is marked debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        keepScreenLight()
        DeviceManager.bindActivity(this)

        // Created after setContentView, because init reads the lazy loadingLayout.
        splashHelper = SplashHelper().apply {
            init(loadingLayout)
        }
        progressFl = findViewById(R.id.progressFl)
        // The empty listener makes the view clickable, so taps on the progress overlay are
        // consumed and never reach the views beneath it.
        progressFl.setOnClickListener {

        }

        initView()

        // Returns at once. Assets and the server come up on a coroutine while the rest of onCreate
        // continues.
        initWebService()

        registerLogin()

        // The lock screen needs the draw-over-other-apps permission: ask for it first, the answer
        // comes back through onActivityResult(REQUEST_OVERLAY_PERMISSION).
        if (checkOverlayPermission()) {
            initializeLockScreen()
        } else {
            requestOverlayPermission()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Runs for every new intent, so a path extra is delivered to the page even when the editor
        // reload flag is absent.
        loadSharedPath(intent)
        // 当应用已在运行时，接收新的Intent
        if (intent.getStringExtra("is_reload_editor") == "1") {
            window.decorView.requestFocus()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
            window.decorView.postDelayed({
                EditorPageHelper.showEditorActivity(this, 0)
            }, 50)
        }
    }

    var usbService: UsbService? = null
    /**
     * The lateinit views below are assigned in initView. Calling playVideo or playAnimation before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var videoPv: PlayerView
    lateinit var videoPvC: PlayerControlView
    lateinit var progressFl: ViewGroup
    lateinit var confettiView: ConfettiAnimationView

    lateinit var btClosePv: ImageButton

    private fun initView() {
        videoPv = findViewById(R.id.pv)
        videoPvC = findViewById(R.id.exo_controller)
        confettiView = findViewById(R.id.confetti_view)
        btClosePv = findViewById(R.id.bt_close_pv)

        videoPvC.setShowPreviousButton(false)
        videoPvC.setShowNextButton(false)
        // Stops playback and hides the view but keeps the player, so the next playVideo call
        // reuses it.
        btClosePv.setOnClickListener {
            videoPv.player?.stop()
            videoPv.visibility = View.GONE
        }
    }


    private fun checkOverlayPermission(): Boolean {
        // Settings.canDrawOverlays exists from API 23 on. The lock window needs this permission.
        return Settings.canDrawOverlays(this)
    }

    private fun requestOverlayPermission() {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION)
    }

    /**
     * initialize runs first. showLockWindow then receives true when no password is stored and
     * false otherwise.
     */
    private fun initializeLockScreen() {
        LockScreenManager.getInstance(this).initialize()
        // 初始化锁屏密码
        if (!LockScreenManager.getInstance(this).hasPassword()) {
            LockScreenManager.getInstance(this).showLockWindow(true)
        } else {
            LockScreenManager.getInstance(this).showLockWindow(false)
        }
    }

    fun playAnimation(type: String) {
        // Only the confetti type is handled. Any other type string is ignored here and in
        // stopAnimation.
        if (type == AnimationType.CONFETTI.type) {
            confettiView.startAnimation()
        }
    }

    fun stopAnimation(type: String) {
        if (type == AnimationType.CONFETTI.type) {
            confettiView.stopAnimation()
        }
    }

    /**
     * One ExoPlayer per activity, built on the first playVideo call and released in onDestroy.
     */
    private var player: ExoPlayer? = null
    fun playVideo(url: String) {
        if (videoPv.visibility == View.GONE) {
            videoPv.visibility = View.VISIBLE
        }

        // A "/localhost/" prefix is stripped at its first occurrence. For example,
        // "/localhost/media/a.mp4" becomes "media/a.mp4", and any other string is used unchanged.
        var realUrl = if (url.startsWith("/localhost/")) {
            url.substringAfter("/localhost/")
        } else {
            url
        }
        XCSLog.d(TAG, "playVideo: realUrl = $realUrl")
        // Captured before the player is built, so the listener further down is attached only on
        // the first build.
        val isNewPlayer = player == null
        if (isNewPlayer) {
            // Media is read through the shared cache. Upstream reads use HTTP with 8 s connect and
            // read timeouts and refuse redirects that switch between http and https.
            // FLAG_IGNORE_CACHE_ON_ERROR makes a cache error bypass the cache for the rest of that
            // request instead of failing playback.
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(getCache(this))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setCacheReadDataSourceFactory(
                    DefaultDataSource.Factory(
                        this,
                        DefaultHttpDataSource.Factory()
                            .setAllowCrossProtocolRedirects(false)
                            .setConnectTimeoutMs(8000)
                            .setReadTimeoutMs(8000)
                            .setUserAgent("MY_Exoplayer")
                    )
                ).setUpstreamDataSourceFactory(
                    DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(false)
                        .setConnectTimeoutMs(8000)
                        .setReadTimeoutMs(8000)
                        .setUserAgent("MY_Exoplayer")
                )
                .setEventListener(
                    object : CacheDataSource.EventListener {
                        // The cache listener only logs cache hits and the reason code when the
                        // cache is bypassed.
                        override fun onCachedBytesRead(cacheSizeBytes: Long, cachedBytesRead: Long) {
                            XCSLog.d(TAG, "onCachedBytesRead $cacheSizeBytes  >> $cachedBytesRead")
                        }

                        override fun onCacheIgnored(reason: Int) {
                            XCSLog.d(TAG, "onCacheIgnored $reason")
                        }
                    },
                )

            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory))
                .build()
        }

        // setMediaItem replaces whatever item was queued, so each call starts the new URL from the
        // beginning.
        val mediaItem = MediaItem.fromUri(Uri.parse(realUrl))
        videoPv.player = player
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.setPlayWhenReady(true)
        // The listener is added only when the player is first built, so the shared player holds
        // one.
        if (isNewPlayer) player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                XCSLog.i(TAG, "onPlaybackStateChanged: $playbackState")
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                XCSLog.e(TAG, "onPlayerError: ${error.message}")
            }
        })

    }

    /**
     * Configures the display and radios through the vendor manager: hides the status, navigation
     * and gesture bars, blocks status bar dragging, sets location mode 1, and enables wlan0 and
     * Bluetooth. It also assigns smdtManagerNew, which is otherwise uninitialized.
     */
    private fun initSMDT() {
        smdtManagerNew = SmdtManagerNew.getInstance(this)

        smdtManagerNew.disp_setStatusBar(false)
        smdtManagerNew.disp_setNavigationBar(false)
        smdtManagerNew.disp_setGestureBar(false)
        smdtManagerNew.disp_setStatusBarDrag(false)

        smdtManagerNew.sys_setLocation(1)
        smdtManagerNew.net_setNetWork("wlan0", true)

        smdtManagerNew.sys_setBluetooth(true)
    }

    private fun initializeResources() {
        // Starts its own coroutine and returns immediately. When called from initWebService, the
        // server can therefore start before AssetResourceHelper finishes.
        lifecycleScope.launch(Dispatchers.IO) {
            AssetResourceHelper.initializeResources()
        }
    }

    private fun keepScreenLight() {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    /**
     * Time of the last touch that notified the page. It starts at 0, so the first touch always
     * notifies.
     */
    private var lastTouchEventTime: Long = 0

    private lateinit var smdtManagerNew: SmdtManagerNew
    private var webViewFragment: WebViewFragment? = null


    private fun copyMainAssets() {
        // Uses the url extra of the intent that launched the activity, not of later onNewIntent
        // intents.
        AssetCopyUtil.copyMainAssets(this,intent?.getStringExtra("url"))
    }

    private fun showMultiWebView(url: String) {
        WebViewFragmentManager.showWebView(url, this)
        // The editor service starts 2000 ms after the page is shown, unless the url is a local
        // debug address.
        if (!AssetCopyUtil.isLocalDebug(url)) {
            window.decorView.postDelayed({
                EditorPageHelper.startEditorService(this)
            }, 2000)
        }
    }
    private fun showSingleWebView(url: String) {
        WebViewFragmentManager.showWebView(url, this)
    }

    private fun initWebService() {
        // The order matters: copyMainAssets is called directly and must return before the server
        // starts. The server is then started on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {

            copyMainAssets()

            initializeResources()

            withContext(Dispatchers.Main) {
                initLocalServer(intent)
            }
        }
    }

    /**
     * Lazy, so bindService and unbindService receive the same object, which unbinding requires.
     */
    val usbServiceConnection: ServiceConnection by lazy {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                XCSLog.w(TAG, "SB Service Connected")
                usbService = (service as UsbService.UsbBinder).getService()
                // The observer is tied to this activity's lifecycle, so LiveData removes it when
                // the activity is destroyed.
                usbService?.connectedState?.observe(this@NewMainActivity) { _ ->
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                XCSLog.w(TAG, "USB Service Disconnected")
            }
        }
    }

    private var mServerManager: ServerManager? = null


    fun startLocalService() {
        // Restarts an existing server. Does nothing before initLocalServer has created one.
        mServerManager?.stopServer()
        mServerManager?.startServer()

    }
    internal fun initLocalServer(intent: Intent?) {
        var url = intent?.getStringExtra("url")
        // USB debug mode is on only when the launch url equals usbDebugUrl exactly.
        isUsbDebug = url == usbDebugUrl

        mServerManager = ServerManager(this) { port ->
            val httpBaseUrl = "http://127.0.0.1:$port"
            FilePathHelper.httpBaseUrl = httpBaseUrl
            val pageUrl = url ?: "index.html"
            url = pageUrl
            XCSLog.d(TAG, "port 服务启动成功 = $port, isUsbDebug: $isUsbDebug, url: $url, isMultiWebView: $isMultiWebView")
            if (isMultiWebView) {
                showMultiWebView(pageUrl)
            } else {
                showSingleWebView(pageUrl)
            }
        }.also{
            // register runs before startServer, so the callback is in place when the port is
            // reported.
            it.register()
        }
        mServerManager?.startServer()
    }

    override fun openWebInApp(url: String?, onWebViewInit: (WebView) -> Unit, showHeader: Boolean) {
        // Posted to the UI thread. A null url does nothing. Any fragment already in webViewFl is
        // replaced, and the webViewFragment field is updated for login routing and
        // getFragmentWebView.
        getWindow().getDecorView().post{
            if (url == null) return@post
            findViewById<View>(R.id.webViewFl).visibility = View.VISIBLE
            DebugHelper.hideDebugExtension()
            // 创建新的 WebViewFragment
            webViewFragment = WebViewFragment.getFragment(url, showHeader)
            webViewFragment?.onWebViewInit(onWebViewInit)
            // 开始 Fragment 事务
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.webViewFl, webViewFragment!!)
            // 提交事务
            transaction.commit()
        }
    }

    // 判断 webViewFl 区域是否有显示 WebViewFragment
    private fun isWebFragmentVisible(): Boolean {
        // Tests only whether a fragment is attached to webViewFl, not whether it is on screen.
        return supportFragmentManager.findFragmentById(R.id.webViewFl) != null
    }

    fun finishWebFragment() {
        val fragment = supportFragmentManager.findFragmentById(R.id.webViewFl)
        if (fragment != null) {
            // commit is asynchronous, so the fragment stays findable until the transaction runs.
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
        findViewById<View>(R.id.webViewFl).visibility = View.GONE

        // 发送主界面可见通知
        notifyMainVisible()
    }


    private fun registerLogin() {
        LoginHelper.instance.registerLogin(
            this,
            arrayOf(LoginType.GOOGLE, LoginType.APPLE),
            onLoginSuccess = { successResult ->
                // 处理登录成功事件
                handleLoginEvent(successResult, null)
            },
            onLoginFail = { errorResult ->
                // 处理登录错误事件
                handleLoginEvent(null, errorResult)
                if(errorResult.type == LoginType.GOOGLE && errorResult.errorCode == 12500){
                    Toast.makeText(this, LanguageUtil.getLanguageString("app_v2_2.google_play_services"), Toast.LENGTH_SHORT).show()
                }
            }
        )
    }



    /**
     * 处理登录结果，转发给当前显示的页面
     */
    private fun handleLoginEvent(
        successResult: SuccessResult ? = null,
        errorResult: ErrorResult? = null,
    ) {
        // A visible in-app WebViewFragment takes the result first. Otherwise it goes to the main
        // fragment, whose tag is the launch url or "index.html".
        if(webViewFragment != null && webViewFragment?.isVisible == true){
            webViewFragment?.executeLoginEvent(
                successResult,
                errorResult
            )
            return
        }

        val url = intent?.getStringExtra("url") ?: "index.html"
        val fragment = supportFragmentManager.findFragmentByTag(url)
        if (fragment != null) {
            val mainWebViewFragment = fragment as MainWebViewFragment
            // Each non-null result is passed to ILoginResult through the fragment's center by
            // method name: loginSuccess for a success, loginError for an error.
            successResult?.let {
                mainWebViewFragment.center
                    .onCallback(
                        clazz = ILoginResult::class.java,
                        methodName = "loginSuccess",
                        invoker = { method, service ->
                            method.invoke(service, it)
                        },
                        it.javaClass
                    )
            }
            errorResult?.let {
                mainWebViewFragment.center
                    .onCallback(
                        clazz = ILoginResult::class.java,
                        methodName = "loginError",
                        invoker = { method, service ->
                            method.invoke(service, it)
                        },
                        it.javaClass
                    )
            }

        }

    }



    // 发送主界面可见通知的方法
    private fun notifyMainVisible() {
        window.decorView.post {
        }

    }

    fun hideLoadingLayout(view: WebView) {
        // Acts only while the layout is visible, so repeated calls finish init only once. The view
        // is detached, the splash disposed, and StatusBarHelper notified.
        if(loadingLayout.visibility == View.VISIBLE){
            loadingLayout.visibility = View.GONE
            val parent = loadingLayout.parent as? ViewGroup
            parent?.removeView(loadingLayout)
            splashHelper?.dispose()
            splashHelper = null
            onNotifyInitFinish()
        }
    }

    private fun onNotifyInitFinish() {
        StatusBarHelper.notifyInitFinish(this)
    }

    fun showLoadingLayout() {
        window.decorView.post{
            // Rebuilt here because hideLoadingLayout nulls the helper.
            if(splashHelper == null){
                splashHelper = SplashHelper()
            }
            // Removing first avoids the exception addView throws for a child that still has a
            // parent. Re-adding makes the layout the last child, drawn above its siblings.
            containerRoot.removeView(loadingLayout)
            loadingLayout.visibility = View.VISIBLE
            containerRoot.addView(loadingLayout)
            splashHelper?.init(loadingLayout)
            loadingLayout.findViewById<VideoView>(R.id.videoView)?.setOnPreparedListener {
                    _ ->
                loadingLayout.visibility = View.VISIBLE
            }
        }

    }

    override fun getWebView(): WebView {
        return if(isMultiWebView){
            // Multi mode asks WebViewFragmentManager. Single mode casts the fragment in
            // mainFragmentFl, which throws if none is there.
            WebViewFragmentManager.getMainFragment().webView
        }else{
            (supportFragmentManager.findFragmentById(R.id.mainFragmentFl) as MainWebViewFragment).webView
        }


    }


    override fun onBackPressed() {
        // 如果 webViewFl 区域显示 WebViewFragment，先销毁它
        if (isWebFragmentVisible()) {
            finishWebFragment()
            return
        }
        Statistic.isBack = true

        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentFl)
        if (fragment != null) {
            (fragment as MainWebViewFragment).onBackPressed()
        } else if (findViewById<View>(R.id.editorWebViewFl).visibility == View.VISIBLE) {
            val fragment = supportFragmentManager.findFragmentById(R.id.editorWebViewFl)
            (fragment as MainWebViewFragment).onBackPressed()
        } else {
            val fragment = supportFragmentManager.findFragmentById(R.id.mainFragmentFl)
            (fragment as MainWebViewFragment).onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        XCSLog.d(TAG, "onStart: $this")
    }

    override fun onResume() {
        super.onResume()
        XCSLog.d(TAG, "onResume: $this")
    }

    override fun onPause() {
        XCSLog.d(TAG, "onPause: $this")
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        XCSLog.d(TAG, "onStop: $this")
    }

    override fun onRestart() {
        super.onRestart()
        XCSLog.d(TAG, "onRestart: $this")
    }

    override fun onDestroy() {
        super.onDestroy()

        XCSLog.d(TAG, "onDestroy: $this")
        // Pairs with the bindService call in onCreate. The shared video cache is not released
        // here.
        unbindService(usbServiceConnection)
        usbService = null

        player?.stop()
        player?.release()
        player = null

        launched = false

        mServerManager?.stopServer()
        HotspotUtil.getInstance(this).disposeAll()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 判断是否超过1秒
        val currentTime = System.currentTimeMillis()
        // The page is notified at most once per second. With touches at 0, 600 and 1001 ms after a
        // notification, only the one at 1001 ms fires, because skipped touches leave
        // lastTouchEventTime unchanged.
        if (currentTime - lastTouchEventTime > 1000L) {
            val fragment =
                this.supportFragmentManager.findFragmentById(R.id.mainFragmentFl) as? MainWebViewFragment
            fragment?.let {
                it.webView?.evaluateJavascript("window.openApi.onTouchWindow()") { _ ->
                }
            }
            // 更新上次事件时间
            lastTouchEventTime = currentTime
        }

        // 继续分发事件
        return super.dispatchTouchEvent(ev)
    }


    /**
     * A file shared into the app or downloaded to open comes as the "path" extra; the page gets it
     * once, through loadMaterial as a string literal.
     */
    fun loadSharedPath(intent: Intent?) {
        intent?.getStringExtra("path")?.takeIf { it.isNotEmpty() }?.let {
            // Removing the extra stops a re-delivered intent from loading the same file twice.
            intent.removeExtra("path")
            // quote makes a JavaScript string literal. For example, /sdcard/a"b.png becomes
            // "/sdcard/a\"b.png".
            loadMaterial(org.json.JSONObject.quote(it))
        }
    }

    /**
     * data is pasted into the script unescaped, so callers pass a ready JavaScript expression. The
     * call does nothing when mainFragmentFl holds no MainWebViewFragment.
     */
    fun loadMaterial(data: String) {
        val fragment =
            this.supportFragmentManager.findFragmentById(R.id.mainFragmentFl) as? MainWebViewFragment
        fragment?.let {
            getWindow().getDecorView().post{
                it.webView.evaluateJavascript("window.openApi.loadMaterial($data)", null)
            }


        }
    }


    fun notifyCurrentWebPathChange(path: String) {
        println("notifyCurrentWebPathChange = $path")
    }

    fun getFragmentWebView(): WebView? {
        // Null until openWebInApp has run.
        return webViewFragment?.webView
    }



    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Results go first to the main web fragment, then to the location request code below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        (supportFragmentManager.findFragmentById(R.id.mainFragmentFl) as? MainWebViewFragment)
            ?.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            AdWifiUtil.LOCATION_PERMISSION_REQUEST_CODE -> { // Location权限请求码
                // Only the first result is checked. A grant turns on the Wi-Fi system info check,
                // and a denial or empty result shows a toast.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 权限已授予，执行原有操作
                    AdWifiUtil.get()?.enableSystemInfoCheck(true)
                } else {
                    // 权限被拒绝
                    Toast.makeText(this, "Location permission is required for WiFi functionality", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragment =
            this.supportFragmentManager.findFragmentById(R.id.mainFragmentFl) as? MainWebViewFragment
        // The main web fragment receives every result. The overlay request then rechecks the
        // permission, because the settings screen does not report a grant in its result code.
        fragment?.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (checkOverlayPermission()) {
                initializeLockScreen()
            } else {
                Toast.makeText(this, "需要悬浮窗权限才能使用锁屏功能", Toast.LENGTH_LONG).show()
            }
        }
    }

}
