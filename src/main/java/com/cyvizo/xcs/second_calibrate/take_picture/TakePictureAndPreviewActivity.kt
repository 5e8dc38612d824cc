/*
 * Hosts the take-picture and preview screens full-screen and keeps the extId it was started with,
 * which PhotoViewerFragment reads to answer a pending request. Volume-down presses are rebroadcast
 * locally instead of changing the volume, and back presses are ignored. System bars are hidden 500
 * ms after each resume and again whenever the window regains focus.
 */
package com.cyvizo.xcs.second_calibrate.take_picture

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.ActivityTakePictureBinding
import com.cyvizo.xcs.second_calibrate.video_record.fragment.VideoRecordFragment

class TakePictureAndPreviewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTakePictureBinding

    /**
     * Set once in onCreate. It is "" when the intent has no "extId" extra, including when start
     * was given null.
     */
    var extId: String = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTakePictureBinding.inflate(layoutInflater)
        extId = intent.getStringExtra("extId") ?: ""
        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()
        // Posted on the fragment container so the bars are hidden 500 ms after resume rather than
        // immediately.
        binding.fragmentContainer.postDelayed({
            hideSystemUI()
        }, 500)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the key, so the system volume is not changed. Any local receiver
        // for "key_event_action" gets the key code instead.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val intent = Intent("key_event_action")
            intent.putExtra("key_event_extra", keyCode)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Empty body with no super call, so back never pops a fragment or closes the activity.
     */
    override fun onBackPressed() {
    }

    /**
     * True only when the given fragment is a VideoRecordFragment.
     */
    private fun shouldFinishActivity(currentFragment: Fragment): Boolean {
        return currentFragment is VideoRecordFragment
    }

    private fun hideSystemUI() {
        ImmersionBar.with(this)
            .statusBarDarkFont(false, 0.2f)
            .statusBarColor(R.color.black)
            .fitsSystemWindows(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .keyboardEnable(false)
            .init()
    }

    /**
     * Re-applies the hidden-bar setup each time focus returns, since the bars can come back while
     * focus is away.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    companion object {
        /**
         * A null extId is put as a null extra, which onCreate turns into "".
         */
        fun start(act: Activity, extId: String?) {
            val intent = Intent(act, TakePictureAndPreviewActivity::class.java)
            intent.putExtra("extId", extId)
            act.startActivity(intent)
        }
    }
}
