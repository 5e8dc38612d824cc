/*
 * Hosts a navigation graph of fragments for recording and previewing video for one device, whose
 * serial code arrives through the start intent. A static reference is set in onCreate and cleared
 * in onDestroy, so finishActivity can close the screen from elsewhere. The system bars follow the
 * current destination: the VideoRecordFragment destination hides both bars, and any other fragment
 * destination hides only the navigation bar. This mode is applied on every destination change, 500
 * ms after each resume and whenever window focus returns. Volume-down presses are rebroadcast
 * locally instead of changing the volume.
 */
package com.cyvizo.xcs.second_calibrate.video_record

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.ActivityVideoRecordBinding
import com.cyvizo.xcs.second_calibrate.video_record.fragment.VideoRecordFragment

class VideoRecordAndPreviewActivity: AppCompatActivity() {
    private lateinit var binding: ActivityVideoRecordBinding
    private var snCode : String = ""

    companion object {
        /**
         * Holds one instance at a time; each onCreate overwrites it with the newest activity.
         */
        var currentActivity: VideoRecordAndPreviewActivity? = null

        fun start(act: Activity, snCode: String?) {
            val intent = Intent(act, VideoRecordAndPreviewActivity::class.java)
            intent.putExtra("snCode", snCode);
            act.startActivity(intent)
        }

        fun finishActivity() {
            currentActivity?.finish()
        }
    }

    fun getSNCode(): String {
        return this.snCode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityVideoRecordBinding.inflate(layoutInflater)
        // A missing extra becomes an empty string, so getSNCode never returns null.
        snCode = intent.getStringExtra("snCode") ?: ""
        setContentView(binding.root)
        currentActivity = this;
        //  设备为平板时，宽度为 父宽 * 分辨率适配系数比例
        if(DeviceManager.needScaleScreenSize()) {
            DeviceManager.adjustActivityWidthIfTablet(binding.rootContainer)
        }

        // 获取 NavHostFragment 中的 NavController
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? NavHostFragment
        // Without a NavHostFragment, onCreate returns here and no destination listener is
        // attached, so bar mode then changes only through hideSystemUI.
        val navController: NavController = navHostFragment?.navController ?: return

        // 添加 OnDestinationChangedListener 监听
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination is FragmentNavigator.Destination) {
                // Destinations are matched by the fragment's class name string, not by destination
                // id.
                if (destination.className == VideoRecordFragment::class.java.canonicalName) {
                    handlerBar(true);
                } else {
                    handlerBar(false)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        //  隐藏导航

        binding.fragmentContainer.postDelayed({
            hideSystemUI();
        }, 500);
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Returning true consumes the key, so the system volume does not change; only
            // volume-down is intercepted, and every other key goes to the default handling.
            var intent = Intent("key_event_action");
            intent.putExtra("key_event_extra", keyCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            return true;
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        currentActivity = null;
    }

    /**
     * 是否需要销毁当前界面
     */
    private fun shouldFinishActivity(currentFragment: Fragment): Boolean {
        return currentFragment is VideoRecordFragment;
    }

    //  隐藏系统状态栏
    private fun hideSystemUI() {
        val destination = (supportFragmentManager.findFragmentById(R.id.fragment_container) as? NavHostFragment)?.navController?.currentDestination
        // A null destination, or one that is not a fragment, counts as the recording screen: for
        // example, with no NavHostFragment the argument is true and both bars are hidden.
        handlerBar(destination !is FragmentNavigator.Destination || destination.className == VideoRecordFragment::class.java.canonicalName)
    }

    /**
     *    //沉浸式状态栏
     */
    private fun handlerBar(hideBar:Boolean = false){
        val immersionBar = ImmersionBar.with(this)
            .statusBarDarkFont(false, 0.2f)
            .statusBarColor(R.color.transparent)

        // 只有在不隐藏状态栏的时候才调用fitsSystemWindows
        if (!hideBar) {
            // Inside this branch hideBar is false, so this call always passes false.
            immersionBar.fitsSystemWindows(hideBar)
        }

        // FLAG_HIDE_BAR hides the status and navigation bars together, while
        // FLAG_HIDE_NAVIGATION_BAR leaves the status bar visible.
        immersionBar.hideBar(if (hideBar) BarHide.FLAG_HIDE_BAR else BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .keyboardEnable(false) // 软键盘模式
            .init()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Re-applies the current destination's bar mode whenever focus returns, e.g. after a dialog or the shade closes.
            hideSystemUI()
        }
    }

    /**
     * The empty body skips the superclass call, so the back key neither pops a fragment nor
     * finishes this activity.
     */
    override fun onBackPressed() {

    }
}
