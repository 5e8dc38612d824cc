/*
 * A test-only screen that edits stored preferences and opens the video record-and-preview screen.
 * onCreate inflates the binding, offsets the title for full-screen mode, sets the content, applies
 * the immersive bar setup and then wires the buttons. The timeout lives in SPUtil under
 * PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME. The set and delete buttons both write that key and then call
 * refreshData, so the label always shows what was just stored. Other screens open it through
 * start.
 */
package com.cyvizo.xcs.debug_test

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.cyvizo.xcs.R
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.databinding.ActivityDebugTestBinding
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.extend.ToastType
import com.cyvizo.xcs.util.extend.showInputDialog
import com.cyvizo.xcs.util.extend.showTopToast
import com.cyvizo.xcs.util.statusbar.StatusBarHelper

class DebugForTestActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDebugTestBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDebugTestBinding.inflate(layoutInflater)
        StatusBarHelper.setStatusBarMarginTopWhenFullScreen(binding.tvTitle)
        setContentView(binding.root)
        hideSystemUI()
        initViewAndData()
    }

    /**
     * Reads the stored timeout, passing 30 as the fallback for an absent key, and shows it with a
     * seconds suffix, so a stored 45 reads "45秒".
     */
    private fun refreshData() {
        val timeoutTime = SPUtil.getInstance(this)
            .getInt("PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME", 30)
        binding.tvValue1.text = timeoutTime.toString() + "秒"
    }

    private fun initViewAndData() {
        binding.ivBack.setOnClickListener { finish() }
        refreshData()
        binding.tvBtn1.setOnClickListener {
            this@DebugForTestActivity.showInputDialog(
                title = "请输入超时时间(单位秒)",
                confirmText = "确定",
                cancelText = "取消",
                cancelAble = false
            ) {
                // Non-numeric text makes toInt throw, which shows an error toast and yields 0. An
                // entered 0 also yields 0, and in both cases nothing is saved. Any other integer,
                // such as 45, is saved, confirmed with a toast and shown again.
                val value = try {
                    it.toInt()
                } catch (e: Throwable) {
                    this@DebugForTestActivity.showTopToast("请输入合法数字", ToastType.TYPE_ERROR)
                    0
                }
                if (value != 0) {
                    SPUtil.getInstance(this@DebugForTestActivity)
                        .save("PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME", value)
                    this@DebugForTestActivity.showTopToast("设置成功", ToastType.TYPE_SUCCESS)
                    refreshData()
                }
            }
        }
        // Removes the key, so refreshData then reads whatever getInt returns for a missing key
        // with the fallback 30.
        binding.tvBtn11.setOnClickListener {
            SPUtil.getInstance(this@DebugForTestActivity)
                .deleteKey("PIC_TRANSMIT_FRAGMENT_TIMEOUT_TIME")
            this@DebugForTestActivity.showTopToast("删除成功", ToastType.TYPE_SUCCESS)
            refreshData()
        }
        binding.tvBtn2.setOnClickListener {
            // Removes the value under CorrectHelper.LocalQrCodeKey. No refresh follows because the
            // label shows only the timeout.
            SPUtil.getInstance(this@DebugForTestActivity).deleteKey(CorrectHelper.LocalQrCodeKey)
            this@DebugForTestActivity.showTopToast("删除成功", ToastType.TYPE_SUCCESS)
        }
        binding.tvBtn3.setOnClickListener {
            // Opens the record-and-preview screen with a fixed model string.
            VideoRecordAndPreviewActivity.start(this@DebugForTestActivity, "M1Ultra")
        }
    }

    /**
     * Transparent status bar with light text, navigation bar hidden, layout not fitted to system
     * windows, and keyboard handling off.
     */
    private fun hideSystemUI() {
        ImmersionBar.with(this)
            .statusBarDarkFont(false, 0.2f)
            .statusBarColor(R.color.transparent)
            .fitsSystemWindows(false)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .keyboardEnable(false)
            .init()
    }

    companion object {
        fun start(act: Activity) {
            act.startActivity(Intent(act, DebugForTestActivity::class.java))
        }
    }
}
