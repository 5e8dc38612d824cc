/*
 * Hosts the camera navigation graph in a full-screen activity and switches the system bars as
 * destinations change: the camera fragment hides both the status and navigation bars, any other
 * fragment destination hides only the navigation bar. Volume-down presses are sent as a local
 * broadcast instead of changing the volume. Back is ignored while the picture-transfer screen is
 * showing. Otherwise the default back handling runs first, and the activity then finishes with
 * RESULT_CANCELED if the camera fragment is the primary fragment.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvizo.xcs.DeviceManager
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.ActivityCameraBinding

class CameraActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCameraBinding

    companion object {
        fun start(act: Activity, requestCode: Int) {
            val intent = Intent(act, CameraActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)
        CameraFragment.setLightSwitchNum(1)
        this.let {
            // The listener fires for every destination change, so the bar state follows navigation
            // both forward and back.
            val navHostFragment: NavHostFragment? =
                supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment?
            navHostFragment?.navController?.addOnDestinationChangedListener { _, destination, _ ->
                if (destination is FragmentNavigator.Destination) {
                    val className = destination.className
                    // Only fragment destinations are checked; the class name must match
                    // CameraFragment exactly, so subclasses get the navigation-bar-only mode.
                    if (className == CameraFragment::class.java.canonicalName) {
                        handlerBar(true)
                    } else {
                        handlerBar(false)
                    }
                }
            }
        }
        if (DeviceManager.needScaleScreenSize()) {
            DeviceManager.adjustActivityWidthIfTablet(
                binding.root
            )
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 音量减小键被按下
            val intent = Intent("key_event_action")
            intent.putExtra("key_event_extra", keyCode)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        // 传图界面显示时不处理返回
        if (PicTransmitFragment.isShowing) {
            return
        }
        // On Android 10 the activity leaves through finishAfterTransition instead of the default
        // back handling.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }

        // This check runs after the default back handling, so it sees whichever fragment is
        // primary at that point; a null fragment never finishes here.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? NavHostFragment
         val shownFragment = navHostFragment?.childFragmentManager?.primaryNavigationFragment
         if (shouldFinishActivity(shownFragment)) {
             setResult(RESULT_CANCELED)
             finish()
         }
    }

    private fun shouldFinishActivity(currentFragment: Fragment?): Boolean {
        return currentFragment is CameraFragment
    }

    private fun hideSystemUI() {
        handlerBar(true)
    }

    /**
     * @param hideBar  true：隐藏状态栏和导航栏 false：隐藏下面的导航栏
     */
    private fun handlerBar(hideBar: Boolean = false) {
        // With hideBar false, fitsSystemWindows is always passed false, because it is only called
        // in that branch.
        ImmersionBar.with(this)
            .statusBarDarkFont(false, 0.2f)
            .statusBarColor(R.color.transparent)
            .apply {
                if (!hideBar) {
                    fitsSystemWindows(hideBar)
                }
            }
            .hideBar(if (hideBar) BarHide.FLAG_HIDE_BAR else BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .keyboardEnable(false)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
