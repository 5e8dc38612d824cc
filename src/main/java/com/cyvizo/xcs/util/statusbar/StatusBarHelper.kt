/*
 * Provides status bar utilities. It caches the status bar height and applies it as a top margin to
 * views in full-screen layouts. It also sets the status bar color and icon appearance. Appearance
 * requests made before notifyInitFinish are queued, then replayed in order against the activity
 * passed at that point. The ready flag, the queue and the cached height are process-wide object
 * state.
 */
package com.cyvizo.xcs.util.statusbar

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import com.cyvizo.xcs.camera.BGAQRCodeUtil

object StatusBarHelper {

    /**
     * Zero means not yet measured, so a measured height of zero is looked up again on each call.
     */
    private var statusBarHeight: Int = 0

    fun getStatusBarHeight(context: Context?): Int {
        if (statusBarHeight == 0) {
            // The context must be non-null whenever the height is not yet cached, or the !!
            // throws.
            statusBarHeight = BGAQRCodeUtil.getStatusBarHeight(context!!)
        }
        return statusBarHeight
    }

    fun setStatusBarMarginTopWhenFullScreen(view: View?) {
        view?.let { target ->
            val layoutParams = target.layoutParams
            // Views with any other layout params type are left unchanged.
            when(layoutParams) {
                is ConstraintLayout.LayoutParams,
                is LinearLayout.LayoutParams,
                is FrameLayout.LayoutParams,
                is RelativeLayout.LayoutParams,
                is LinearLayoutCompat.LayoutParams-> {
                    setMargin(layoutParams, target, target)
                }
            }
        }
    }




    private var isFinishInit: Boolean = false

    private val pendingStatusBarRequests: MutableList<Pair<Int, Boolean>> by lazy {
        ArrayList()
    }


    fun notifyInitFinish(act: AppCompatActivity?) {
        isFinishInit = true
        if(pendingStatusBarRequests.isNotEmpty()) {
            for ((first, second) in pendingStatusBarRequests) {
                setStatusBar(act, first, second)
            }
            pendingStatusBarRequests.clear()
        }
    }
    fun setStatusBar(act: AppCompatActivity?, @ColorInt color: Int, isLightStatusBars: Boolean) {
        if (!isFinishInit) {
            pendingStatusBarRequests.add(Pair(color, isLightStatusBars))
            return
        }

        // Requests made with a null activity after init are dropped, not queued.
        act?.runOnUiThread {
            // Fitting system windows keeps the content below the colored status bar.
            WindowCompat.setDecorFitsSystemWindows(act.window, true)
            act.window?.statusBarColor = color

            val windowInsetsController = WindowCompat.getInsetsController(act.window, act.window.decorView)
            windowInsetsController.isAppearanceLightStatusBars = isLightStatusBars
        }
    }

    /**
     * Params that are not margin params are ignored. Only the top margin is replaced; left, right
     * and bottom are kept.
     */
    private fun setMargin(params: ViewGroup.LayoutParams, view: View, relativeRootView: View) {
        (params as? ViewGroup.MarginLayoutParams)?.let { it.setMargins(it.leftMargin, getStatusBarHeight(relativeRootView.getContext()), it.rightMargin, it.bottomMargin) }
    }
}
