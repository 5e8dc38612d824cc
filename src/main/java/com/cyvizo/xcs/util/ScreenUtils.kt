package com.cyvizo.xcs.util

import android.app.Activity
import android.graphics.Point
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object ScreenUtils {
    /**
     * The full size of the activity's window in pixels, system bars included.
     */
    fun getScreenSize(activity: Activity): Point {
        val bounds = activity.windowManager.currentWindowMetrics.bounds
        return Point(bounds.width(), bounds.height())
    }

    /**
     * Hides the status and navigation bars; a swipe from the edge shows them for a while.
     */
    fun hideSystemBars(activity: Activity) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
