/*
 * Hosts the HTML editor page in a WebView fragment and lets the same activity run either as a
 * nearly invisible one-pixel, untouchable window that preloads the page, or as a full-screen
 * interactive window. The intent extra "type" picks the mode on creation and switches it later
 * through onNewIntent, with EditorPageHelper.isShowEditor tracking which mode is active. The
 * activity binds MainService over IScreenSaver and gives that service focus while hidden. It
 * forwards page calls and touch notices to the service and feeds the service's asynchronous
 * replies back into the page through window.receiveAsyncResult. Closing tells the page it will
 * close, waits 100 ms, then finishes and starts NewMainActivity.
 */
package com.cyvizo.xcs.editor

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView

import com.cyvizo.xcs.IScreenSaver
import com.cyvizo.xcs.IScreenSaverCallback
import com.cyvizo.xcs.MainService
import com.cyvizo.xcs.NewMainActivity
import com.cyvizo.xcs.R
import com.cyvizo.xcs.ad.AdUtil
import com.cyvizo.xcs.ad.AdWifiUtil
import com.cyvizo.xcs.base.BaseActivity
import com.cyvizo.xcs.fragment.WebViewFragment
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.ExtResHelper
import com.cyvizo.xcs.util.ScreenUtils

import java.io.File

class EditorActivity : BaseActivity() {
    private val TAG = "EditorActivity"

    /**
     * Main-looper handler for every delayed retry and focus hand-off; onDestroy and
     * finishEditorPage drop all pending callbacks so none of them runs after the activity is
     * finished.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set only by preloadWebView; showEditorPage keeps polling until this exists and its page
     * reports it has finished loading.
     */
    private var editorFragment: EditorWebViewFragment? = null

    // 主界面名称
    private val mainInterfaceName = "editor.html"

    /**
     * Secondary fragment created by openWebInApp and shown in webViewFl on top of the editor.
     */
    private var webViewFragment: WebViewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XCSLog.d(TAG, "onCreate: ")
        AdWifiUtil.destroy()
        AdWifiUtil.initialize(this@EditorActivity, true)
        // System info checks are turned on only for devices AdUtil reports as 32- or 12-inch;
        // onDestroy turns them off again.
        if (AdUtil.instance.is32Inch(this@EditorActivity) || AdUtil.instance.is12Inch(this@EditorActivity)) {
            AdWifiUtil.get()?.enableSystemInfoCheck( true)
        }
        setContentView(R.layout.activity_editor)
        // Remote WebView debugging is enabled only when the app's debuggable flag is set.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        bindMainService()

        ScreenUtils.hideSystemBars(this@EditorActivity)

        val showType = intent.getIntExtra("type", -1)
        println("showType onCreate= $showType")

        // Type 0 starts hidden and preloads the page, and type 1 opens full screen and shows the
        // editor with the start animation. Any other value, including the -1 default when the
        // extra is missing, starts NewMainActivity without finishing this activity.
        when (showType) {
            0 -> {
                setupOnePixelActivity()
                // 预先创建WebView实例以加快后续显示
                preloadWebView()
                EditorPageHelper.isShowEditor = false
            }
            1 -> {
                setupOnePixelActivity(true) // 不使用1像素模式
                showEditorPage(true)
                EditorPageHelper.isShowEditor = true
            }
            else -> {
                backToMain()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (AdUtil.instance.is32Inch(this@EditorActivity) || AdUtil.instance.is12Inch(this@EditorActivity)) {
            AdWifiUtil.get()?.enableSystemInfoCheck( true)
        }
        val showType = intent.getIntExtra("type", -1)
        println("showType onNewIntent = $showType")
        // On a reused instance, 1 shows the editor and 2 only expands the window to full screen
        // without asking the page to load its data again. 3 closes the editor, and 0 or any
        // unknown value changes nothing.
        when (showType) {
            0 -> {

            }

            1 -> {
                showEditorPage()
                EditorPageHelper.isShowEditor = true
            }

            2 -> {
                EditorPageHelper.isShowEditor = true
                restoreToNormalSize()
            }

            3 -> {
                closeEditor()
                EditorPageHelper.isShowEditor = false
            }
        }
    }

    /**
     * Retries every 10 ms until the fragment exists and reports isWebPageFinish. The first call
     * with no fragment preloads it with isStartAnim, and later retries use the default false,
     * which does not matter because the fragment is already built. Once the page is ready, the
     * window is expanded before setInitData runs in the page.
     */
    private fun showEditorPage(isStartAnim: Boolean = false) {
        EditorPageHelper.isShowEditor = true
        if (editorFragment == null) {// 过早调用
            preloadWebView(isStartAnim)
            handler.postDelayed({
                showEditorPage()
            }, 10)
        } else if (editorFragment?.isWebPageFinish == true) {
            // 关键：先恢复窗口状态，再显示页面
            restoreToNormalSize()
            // 加载WebView内容
            loadWebView()
            EditorPageHelper.isShowEditor = true
        } else {
            handler.postDelayed({
                showEditorPage()
            }, 10)
        }
    }

    fun backToMain() {
        // 切换回主界面
        startActivity(Intent(this, NewMainActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        println("editor onResume")
        // While hidden, focus is handed back to MainService 100 ms after resume so the service can
        // take it.
        if (!EditorPageHelper.isShowEditor) {
            // 在1像素模式下，也要请求焦点给MainService监听事件
            handler.postDelayed({
                screenSaverService?.requestFocus()
            }, 100)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 在1像素模式下，如果获得焦点，立即清除焦点让MainService可以监听事件
        if (!EditorPageHelper.isShowEditor && hasFocus) {
            XCSLog.d(TAG, "onWindowFocusChanged: 一像素预加载模式，放弃焦点")
            // 立即清除焦点
            window.decorView.clearFocus()
            // 确保MainService能够获得焦点
            handler.postDelayed({
                screenSaverService?.requestFocus()
            }, 50)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending retries and focus requests are dropped first, then the service binding made in
        // onCreate is released.
        handler.removeCallbacksAndMessages(null)
        AdWifiUtil.get()?.enableSystemInfoCheck( false)
        unbindService(serviceConnection)
        
        // 清除1像素模式下添加的窗口标志
        try {
            // These clears undo each flag that setupOnePixelActivity adds; any exception is only
            // printed so the rest of teardown still runs.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
            }
        } catch (e: Exception) {
            println("onDestroy: 清除窗口标志时出错: ${e.message}")
        }
        
        println("editorActivity onDestroy")
        EditorPageHelper.isShowEditor = false
    }

    override fun finish() {
        super.finish()
    }

    override fun finishAndRemoveTask() {
        super.finishAndRemoveTask()
    }

    /**
     * Null until onServiceConnected and again after a disconnect; every use goes through ?., so
     * calls made before binding are skipped without error.
     */
    private var screenSaverService: IScreenSaver? = null

    private fun bindMainService() {
        val intent = Intent(this, MainService::class.java)
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }

    /**
     * On connect, the activity stores the binder, gives focus to the service, registers
     * replyCallback for async results and logs the server status. A RemoteException skips the
     * remaining steps and is printed.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            screenSaverService = IScreenSaver.Stub.asInterface(service)
            XCSLog.d(TAG, "onServiceConnected: 已连接到服务")
            try {
                screenSaverService?.requestFocus()
                screenSaverService?.registerCallback(replyCallback)
                val serverStatus = screenSaverService?.getServerStatus()
                XCSLog.d(TAG, "onServiceConnected: 服务状态: $serverStatus")
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            screenSaverService = null
            XCSLog.d(TAG, "onServiceDisconnected: 服务已断开连接")
        }
    }


    // 切换1像素模式或全屏模式
    fun setupOnePixelActivity(isFullScreen: Boolean = false) {
        // Hidden mode is a 1x1 window at the origin with 0.2 alpha, and full screen is
        // MATCH_PARENT and opaque. Full screen returns right after the size change and leaves any
        // flags from an earlier hidden setup in place; restoreToNormalSize clears those.
        val params = window.attributes
        params.width = if (isFullScreen) WindowManager.LayoutParams.MATCH_PARENT else 1
        params.height = if (isFullScreen) WindowManager.LayoutParams.MATCH_PARENT else 1
        params.x = 0
        params.y = 0
        params.alpha = if (isFullScreen) 1.0f else 0.2f
        window.attributes = params

        if (isFullScreen) {
            return
        }

        // 设置为不可触摸、不可获得焦点，让触摸穿透到下层窗口
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
        println("editor flags = ${window.attributes.flags}")

        // 确保窗口不会尝试获得焦点
        window.decorView.clearFocus()

        // 如果WebView存在，也要清除其焦点
        editorFragment?.webView?.clearFocus()

        // 延迟确保MainService能够获得焦点
        handler.postDelayed({
            screenSaverService?.requestFocus()
        }, 100)
        // Marks the page as hidden so onResume, onWindowFocusChanged and dispatchTouchEvent use
        // their hidden-mode handling.
        EditorPageHelper.isShowEditor = false
    }

    /**
     * 恢复到正常的全屏显示大小
     */
    fun restoreToNormalSize() {
        // 恢复WebView容器可见性
        val containerFL = this@EditorActivity.findViewById<View>(R.id.containerFL)
        if (containerFL != null) {
            containerFL.visibility = View.VISIBLE
        }

        // 恢复窗口为全屏
        val params = window.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.x = 0
        params.y = 0
        params.alpha = 1.0f
        window.attributes = params

        // 移除所有额外的窗口标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }

        // 确保WebView可以获取焦点和接收所有事件
        window.decorView.requestFocus()

        println("restoreToNormalSize: 窗口标志已清除，Activity恢复正常状态")
    }

    /**
     * 预创建WebView但不显示，以提高首次显示速度
     */
    private fun preloadWebView(isStartAnim: Boolean = false) {
        val webUrl = "file://${ExtResHelper.getAppMainPath(this@EditorActivity)}/$mainInterfaceName"

        // 创建并添加WebViewFragment
        editorFragment = EditorWebViewFragment.newInstance(webUrl, isStartAnim = isStartAnim, pageName = mainInterfaceName)
        println("preloadWebView = $editorFragment")
        // commitAllowingStateLoss lets the replace go ahead even if the activity state has already
        // been saved, at the cost of losing that state.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.containerFL, editorFragment!!)
            .commitAllowingStateLoss()
    }

    private fun loadWebView() {
        editorFragment?.startProgressBarAnimation()
        // Asks the page's openApi to load its initial data; the returned value is only printed.
        editorFragment?.webView?.evaluateJavascript("window.openApi.setInitData()") {
                result ->
            println("setInitData = $result")
        }
    }

    /**
     * Bridge for the page that forwards the call to MainService with the caller's callback id; the
     * answer comes back through replyCallback. Does nothing before the service is bound.
     */
    fun callMainInterfaceMethod(
        inputName: String,
        method: String,
        callbackId: String,
        params: String
    ) {
        screenSaverService?.callMainInterfaceMethod(inputName, method, callbackId, params)
    }

    fun closeEditor() {
        // Tells the page it will close, then runs finishEditorPage 100 ms later; the delay does
        // not wait for the script's result.
        editorFragment?.webView?.evaluateJavascript("window.openApi.onWebViewWillBeClosed()") {
        }
        handler.postDelayed({
            finishEditorPage()
        }, 100)
    }

    /**
     * Drops every pending callback, including repeat closes queued by further touches, clears the
     * shown flag and returns to NewMainActivity with is_reload_editor set to "1".
     */
    private fun finishEditorPage() {
        handler.removeCallbacksAndMessages(null)
        EditorPageHelper.isShowEditor = false
        val intent = Intent(this@EditorActivity, NewMainActivity::class.java)
        intent.putExtra("is_reload_editor", "1")
        finish()
        startActivity(intent)
    }

    override fun openWebInApp(url: String?, onWebViewInit: (webView: WebView)-> Unit, showHeader: Boolean) {
        // The swap is posted through the decor view so it runs on the UI thread; a null url does
        // nothing.
        this@EditorActivity.window.decorView.post {
            if (url == null) {
                return@post
            }
            val webViewFl = this@EditorActivity.findViewById<View>(R.id.webViewFl)
            webViewFl.visibility = View.VISIBLE
            // 创建并添加WebViewFragment
            webViewFragment  = WebViewFragment.getFragment(url , showHeader)
            webViewFragment?.onWebViewInit(onWebViewInit)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.webViewFl, webViewFragment!!)
                .commit()
        }
    }

    override fun getWebView(): WebView {
        // Throws if the editor fragment or its WebView has not been created yet.
        return editorFragment?.webView!!
    }

    override fun onBackPressed() {
        // Back first closes an open in-app web fragment; otherwise the default back handling
        // applies.
        if (isWebFragmentVisible()) {
            finishWebFragment()
        } else {
            super.onBackPressed()
        }
    }

    private fun isWebFragmentVisible(): Boolean {
        // 判断WebView是否显示
        val fragment = supportFragmentManager.findFragmentById(R.id.webViewFl)
        // A fragment attached to webViewFl counts as visible, whatever the container's visibility
        // is.
        return fragment != null
    }

    fun finishWebFragment() {
        val fragment = supportFragmentManager.findFragmentById(R.id.webViewFl)
        if (fragment != null) {
            supportFragmentManager.beginTransaction()
                .remove(fragment)
                .commit()
        }
        // The container is hidden even when no fragment was found, which restores the state from
        // before openWebInApp.
        findViewById<View>(R.id.webViewFl).visibility = View.GONE
    }

    /**
     * Time of the last touch reported to MainService, in epoch milliseconds; it starts at 0, so
     * the first touch is always reported.
     */
    private var lastTouchEventTime = 0L
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // 在1像素模式下也要传递触摸事件
        if (!EditorPageHelper.isShowEditor) {
            closeEditor()  // 用户交互时关闭编辑器
        }
        // 检查距离上一次触发是否超过3秒
        val currentTime = System.currentTimeMillis()
        // Reports nativeTouchScreen at most once per 3000 ms. After a report at 0 ms, a touch at
        // 2500 ms is skipped (2500 is not over 3000) and one at 3100 ms is sent. Every event is
        // still passed to super.
        if (currentTime - lastTouchEventTime > 3000) {
            // 发送消息给服务端
            screenSaverService?.callMainInterfaceMethod(
                mainInterfaceName,
                "nativeTouchScreen",
                "-1", null
            )
            // 更新最后一次触发时间
            lastTouchEventTime = currentTime
            println("EditorActivity dispatchTouchEvent")
        }
        return super.dispatchTouchEvent(ev)
    }


    // 服务端回复的回调实现
    private val replyCallback = object : IScreenSaverCallback.Stub() {
        // Binder callbacks may arrive off the UI thread, so the script call is posted to the decor
        // view. callbackId and res are pasted into the script as is, so callbackId 7 and res
        // {"ok":1} give window.receiveAsyncResult(7,{"ok":1}).
        override fun onReply(replyMessage: String, callbackId: String, res: String) {
            XCSLog.d(TAG, "onReply: 收到服务端消息回复: $replyMessage")
            // 在这里处理收到的回复消息
            if (replyMessage == "receiveAsyncResult") {
                this@EditorActivity.window.decorView.post {
                    editorFragment?.webView?.evaluateJavascript("window.receiveAsyncResult($callbackId,$res)") {
                    }
                }
            }
        }
        // The service passes a file path here instead of the result text. The file is read on the
        // callback thread with readText's default UTF-8, and its text goes into the same
        // receiveAsyncResult call. A missing or unreadable file makes readText throw.
        override fun onReplyUri(
            replyMessage: String?,
            callbackId: String?,
            replyFilePath: String?
        ) {
            XCSLog.d(
                TAG,
                "onReplyUri: 收到服务端消息回复: $replyMessage callId:$callbackId replyFilePath: $replyFilePath"
            )
            // 在这里处理收到的回复消息
            if (replyMessage == "receiveAsyncResult" && replyFilePath != null) {
                val file = File(replyFilePath)
                // 读取文件内容
                val fileContent = file.readText()
                this@EditorActivity.window.decorView.post {
                    editorFragment?.webView?.evaluateJavascript("window.receiveAsyncResult($callbackId,$fileContent)") {
                    }
                }
            }
        }
    }
}
