/*
 * Adds a hidden debug overlay to an activity's content view in debug builds and wires its buttons
 * to test actions. The overlay's button container stays hidden until the trigger view is tapped
 * more than four times within a three-second window. Several buttons hide the container again
 * before or instead of running their action. The singleton's fields hold the current activity and
 * views, so addDebugView must run before the buttons or quick-open helpers can reach an activity.
 * destroyActivity drops those references, and setCurrentUrl shows or hides the whole overlay by
 * page URL.
 */
package com.cyvizo.xcs.util.debug

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.cyvizo.xcs.R
import com.cyvizo.xcs.Statistic
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.debug_test.DebugForTestActivity
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.util.AppReviewsHelper
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.VibrationHelper
import com.cyvizo.xcs.util.showToast

object DebugHelper {

    /**
     * These fields refer to one activity's overlay at a time. Each call to addDebugView replaces
     * them.
     */
    private var rootView: View? = null
    private var doorView: View? = null
    private var btnsContainer: View? = null

    private var activity: Activity? = null
    private var clickTimes = 0
    private var isTapWindowOpen = false

    fun addDebugView(activity: Activity?, call: () -> Unit) {
        // The activity is stored before the debug check. On non-debug builds it is still kept, but
        // no overlay is added.
        this.activity = activity
        // The callback runs only in debug builds, and it runs even when the activity is null.
        if (XCSContext.isDebug) {
            if (activity != null) {
                // The cast assumes the content root is a FrameLayout. The overlay is then stacked
                // on top of the existing content.
                val viewGroup = activity.findViewById(android.R.id.content) as FrameLayout
                rootView = LayoutInflater.from(activity).inflate(R.layout.layout_debug_view, null)
                viewGroup.addView(rootView)
                initRootView()
                useQuickOpen()
            }
            call.invoke()
        }
    }

    private fun initRootView() {
        doorView = rootView?.findViewById(R.id.view_door)
        btnsContainer = rootView?.findViewById(R.id.container_btns)
        // The first tap opens a three-second window and schedules a reset. The fifth tap inside it
        // (count 5 > 4) shows the buttons and zeroes the count. The scheduled reset still fires
        // afterwards, clearing the count and the window flag.
        doorView?.setOnClickListener {
            if (!isTapWindowOpen) {
                isTapWindowOpen = true
                doorView?.postDelayed({
                    clickTimes = 0
                    isTapWindowOpen = false
                }, 3000)
            }

            // Taps that come after the reset start a fresh window, so slower tapping never reaches
            // five.
            clickTimes++

            if (clickTimes > 4) {
                clickTimes = 0
                showDebugView()
            }
        }

        initListener()
    }

    fun hideDebugExtension() {
        rootView?.visibility = View.GONE
    }

    fun showDebugExtension() {
        rootView?.visibility = View.VISIBLE
    }

    private fun hideDebugView() {
        btnsContainer?.visibility = View.GONE
    }

    private fun showDebugView() {
        btnsContainer?.visibility = View.VISIBLE
    }

    /**
     * Sets the "quick_open" preference to true. It does nothing when no activity is stored.
     */
    fun useQuickOpen() {
        activity?.apply {
            SPUtil.getInstance(this).save("quick_open", true)
        }
    }

    /**
     * Returns false for a null context, and also when the key has never been saved.
     */
    fun isQuickOpenMode(context: Context?): Boolean {
        return context != null && SPUtil.getInstance(context).getBoolean("quick_open", false)
    }

    fun closeQuickOpen() {
        activity?.apply {
            SPUtil.getInstance(this).save("quick_open", false)
        }
    }

    private fun initListener() {
        rootView?.apply {
            findViewById<Button>(R.id.btn01).setOnClickListener {
                hideDebugView()
                // When the local review state is already true, the button only reports it and
                // skips the AppReviewsHelper query. The button needs a stored activity.
                if (Statistic.getAppReviewsState(activity!!)) {
                    log("本地校验不显示弹窗")
                    activity?.apply {
                        this.showToast("本地校验不显示弹窗")
                    }
                    return@setOnClickListener
                }
                // The answer from AppReviewsHelper is shown both as a toast and in the debug log.
                AppReviewsHelper.isAllowReviews {
                    if (it) {
                        activity?.apply {
                            this.showToast("可以显示评分弹窗")
                        }
                        log("可以显示评分弹窗")
                    } else {
                        activity?.apply {
                            this.showToast("不可以显示评分弹窗")
                        }
                        log("不可以显示评分弹窗")
                    }
                }
            }
            findViewById<Button>(R.id.btn02).setOnClickListener {
                hideDebugView()
                activity?.apply {
                    AppReviewsHelper.showAppReviews(this)
                }
            }
            findViewById<Button>(R.id.btn03).setOnClickListener {
                hideDebugView()
                closeQuickOpen()
            }

            findViewById<Button>(R.id.btn04).setOnClickListener {
                VibrationHelper.vibrate(activity)
            }

            // This flag is local to initListener and captured by the button's lambda, so it starts
            // at true each time an overlay is built. Presses then alternate zh-CN, en-US, zh-CN.
            var isCN = true
            findViewById<Button>(R.id.btn05).setOnClickListener {
                val lang = if (isCN) "zh-CN" else "en-US"
                LanguageUtil.setLanguage(activity!!, lang)
                activity?.apply {
                    this.showToast("设置成 $lang")
                }
                isCN = !isCN
            }

            findViewById<Button>(R.id.btn06).setOnClickListener {
                VideoRecordAndPreviewActivity.start(activity!!,"M1Ultra")
            }

            findViewById<Button>(R.id.btn07).setOnClickListener {
                DebugForTestActivity.start(activity!!)
            }

            findViewById<Button>(R.id.back).setOnClickListener {
                hideDebugView()
            }
        }
    }

    /**
     * After this runs, the quick-open helpers do nothing until addDebugView stores a new activity.
     */
    fun destroyActivity() {
        rootView = null
        doorView = null
        btnsContainer = null
        activity = null
    }

    /**
     * Logs only in debug builds and only for non-empty messages.
     */
    fun log(msg: String?) {
        if (XCSContext.isDebug && !TextUtils.isEmpty(msg)) {
            XCSLog.e("Cretin", msg ?: "")
        }
    }

    fun setCurrentUrl(url: String?) {
        try {
            // A URL containing "/main/home", or whose path is exactly "/", shows the overlay. Any
            // other URL hides it. Any exception thrown while parsing is swallowed, and visibility
            // stays unchanged.
            if ((url != null && url.contains("/main/home")) || Uri.parse(url).path == "/") {
                showDebugExtension()
            } else {
                hideDebugExtension()
            }
        } catch (e: Throwable) {
        }
    }

    fun isLocalDebug(url: String?): Boolean {
        return url?.startsWith("http://") ?: false
    }
}
