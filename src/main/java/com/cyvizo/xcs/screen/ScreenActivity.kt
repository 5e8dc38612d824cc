/*
 * Shows a full-screen screen saver whose images and button styling come from a JSON
 * ScreenSaverInfo passed in the "data" extra, and reports its closing to a bound MainService.
 * onCreate starts the bind, inflates the layout and applies the data to the CarouselView, then
 * shows the view and starts it scrolling. Every way out goes through closePage: a click on
 * screenFL, the carousel's hide listener, missing data or a failure while applying it. closePage
 * asks the service to run closePage on screen_save.html and then finishes. The connection
 * callbacks set and clear the service handle, and onDestroy releases the bind.
 */
package com.cyvizo.xcs.screen

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.cyvizo.xcs.IScreenSaver
import com.cyvizo.xcs.IScreenSaverCallback
import com.cyvizo.xcs.MainService
import com.cyvizo.xcs.NewMainActivity
import com.cyvizo.xcs.R
import com.cyvizo.xcs.ad.AdUtil
import com.cyvizo.xcs.editor.EditorPageHelper
import com.cyvizo.xcs.fragment.ScreenSaverInfo
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.ScreenUtils
import com.cyvizo.xcs.view.CarouselView
import com.cyvizo.xlink.core.util.FileUtil

class ScreenActivity : AppCompatActivity() {

    private val TAG = "ScreenActivity"
    private var screenSaverService: IScreenSaver? = null

    private val mainInterfaceName = "screen_save.html"

    private var lastTouchEventTime = 0L

    private lateinit var screenSaver: CarouselView

    /**
     * Binder callback handed to the service in onServiceConnected; it logs every reply and
     * branches only on the "receiveAsyncResult" message name.
     */
    private val replyCallback = object : IScreenSaverCallback.Stub() {
        override fun onReply(replyMessage: String, callbackId: String, res: String) {
            XCSLog.d(TAG, "onReply: 收到服务端消息回复: $replyMessage")
            when (replyMessage) {
                "receiveAsyncResult" -> {
                    window.decorView.post {
                    }
                }
            }
        }

        override fun onReplyUri(
            replyMessage: String?,
            callbackId: String?,
            replyFilePath: String?
        ) {
            XCSLog.d(TAG, "onReplyUri: 收到服务端消息回复: $replyMessage callId:$callbackId replyFilePath: $replyFilePath")
            when (replyMessage) {
                "receiveAsyncResult" -> {
                    window.decorView.post {
                    }
                }
            }
        }
    }


    /**
     * screenSaverService is null until the bind completes and again after a disconnect. Calls made
     * through it in either state are skipped.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            screenSaverService = IScreenSaver.Stub.asInterface(service)
            XCSLog.d(TAG, "onServiceConnected: 已连接到服务")

            // The callback is registered right after the handle is set; a RemoteException from
            // either call is only printed, and the handle stays in place.
            try {
                screenSaverService?.registerCallback(replyCallback)

                val status = screenSaverService?.getServerStatus()
                XCSLog.d(TAG, "onServiceConnected: 服务状态: $status")
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            screenSaverService = null
            XCSLog.d(TAG, "onServiceDisconnected: 服务已断开连接")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding completes asynchronously, so screenSaverService is still null for the rest of
        // onCreate. A closePage from setData at this point reaches no service and only finishes
        // the activity.
        bindMainService()
        setContentView(R.layout.activity_screen)
        ScreenUtils.hideSystemBars(this)
        initView()
        setData()
        // The root layout's click listener closes the saver, so any tap that no child view handles
        // ends it.
        findViewById<View>(R.id.screenFL).setOnClickListener {
            closePage()
        }

        screenSaver.show()
        screenSaver.startAutoScroll()
        screenSaver.setOnHideListener {
            closePage()
        }
        setTheme(R.style.Theme_Xcsappandroid)

    }

    private fun closePage(){
        // The "-1" callbackId and empty params go to the service as they are; if the service is
        // not bound yet the call is dropped and finish still runs.
        callMainInterfaceMethod(
            mainInterfaceName,
            "closePage",
            "-1",
            ""
        )
        System.out.println("EditorPageHelper.isShowEditor  = "+EditorPageHelper.isShowEditor)
        finish()
    }

    fun callMainInterfaceMethod(inputName: String, method: String, callbackId: String, params: String) {
        screenSaverService?.callMainInterfaceMethod(inputName, method, callbackId, params)
    }

    private fun bindMainService() {
        val intent = Intent(this, MainService::class.java)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun backToMain() {
        startActivity(Intent(this,NewMainActivity::class.java))
    }

    private fun initView(){
        screenSaver = findViewById(R.id.screenSaver)
    }

    private fun setData(){
        try {
            // Gson returns null for a null or empty "data" string, which leads to closePage below.
            // Any exception while parsing or applying the info, such as Color.parseColor rejecting
            // themeColor, also ends in closePage.
            val data = intent.getStringExtra("data")
            val screenSaverInfo = Gson().fromJson(data, ScreenSaverInfo::class.java)
            if (screenSaverInfo != null){
                val imageList = screenSaverInfo.imageList
                var list = mutableListOf<String>()
                if (imageList.isEmpty()){
                    // 添加默认图片到列表
                    val res = if (AdUtil.instance.is32Inch(this)) "ad-pad-landing.jpeg" else "pad-landing.jpeg"
                    // With no configured images, one landing image under the app root is shown;
                    // the 32-inch check picks its file name.
                    val defaultImagePath = "${FileUtil.getAppRootPth(this)}/$res"
                    XCSLog.d(TAG, "默认屏保图片位置: $defaultImagePath")
                    list.add(defaultImagePath)
                }else {
                    // Strips a leading "localhost/" from each entry, e.g. "localhost/img/a.jpg"
                    // becomes "img/a.jpg"; entries without the prefix are kept unchanged.
                    list = imageList.map { it.removePrefix("localhost/") }.toMutableList()
                }
                screenSaver.setupView()
                screenSaver.startAutoScroll()
                screenSaver.setImageDuration(screenSaverInfo.appImageInterval.toLong())
                screenSaver.setButtonText(screenSaverInfo.customizeBtnText)
                screenSaver.setButtonBackgroundColor(Color.parseColor(screenSaverInfo.themeColor),screenSaverInfo.componentRadius)
                screenSaver.setButtonVisible(screenSaverInfo.showCustomizeBtn)
                screenSaver.setMediaPaths(list)
            }else {
                closePage()
            }
        }catch (e: Exception){
            println("屏保信息更新失败：${e.message}")
            closePage()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val time = System.currentTimeMillis()
        // Logs at most once per 3000 ms: touches at t, t+1000 and t+3500 log only at t and t+3500.
        // The event always goes on to normal dispatch.
        if (time - lastTouchEventTime > 3000) {
            println("ScreenActivity touch")
            lastTouchEventTime = time
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the bind made in onCreate.
        unbindService(serviceConnection)
    }

}
