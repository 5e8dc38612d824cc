/*
 * Narrows the reported screen to a centred strip when a mobile-flavored debug build runs on a
 * large-layout screen. The screen size is read once and cached; the strip width comes from the
 * height, and adjustActivityWidthIfTablet pads the root view to centre that strip.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.view.View
import java.lang.ref.WeakReference
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.util.ScreenUtils

/**
 * Weakly holds the Activity passed to bindActivity. Until one is bound, isTablet returns false, so no
 * scaling applies and getSmartScreenSize returns null.
 */
object DeviceManager {

    private var activity: WeakReference<Activity>? = null
    private var sizeInfo: Point? = null

    fun bindActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /**
     * Treats a collected or destroyed activity like an unbound one, so callers get null or false.
     */
    private fun currentActivity(): Activity? = activity?.get()?.takeUnless { it.isDestroyed }

    private fun isTablet(): Boolean {
        currentActivity()?.let {
            return it.resources.configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)
        } ?: run {
            return false
        }
    }

    fun needScaleScreenSize(): Boolean {
        return XCSContext.flavor == "mobile" && isTablet() && XCSContext.isDebug
    }

    private fun getSize(): Point? {
        // The size is cached after the first non-null read and never cleared, so a later rotation
        // or a newly bound activity leaves it unchanged.
        if (sizeInfo == null) {
            currentActivity()?.let { sizeInfo = ScreenUtils.getScreenSize(it) }
        }
        return sizeInfo
    }

    fun getSmartScreenSize(): Point? {
        if (currentActivity() == null) {
            return null
        }

        val sizeInfo = getSize()

        if (needScaleScreenSize()) {
            val scaleX = 0.47368422f

            // The width comes from the height alone: a height of 1600 gives 1600 × 0.47368422 =
            // 757.89, truncated to 757.
            val width = (sizeInfo!!.y * scaleX).toInt()
            val height = sizeInfo.y

            return Point(width, height)
        }

        return sizeInfo
    }

    fun adjustActivityWidthIfTablet(
        rootView: View,
        backgroundColor: Int = Color.parseColor("#111111")
    ) {
        if (DeviceManager.needScaleScreenSize()) {
            rootView.setBackgroundColor(backgroundColor)

            val sizeInfo = getSize()
            val fullWidth = sizeInfo?.x ?: 0

            val smartScreenSize = getSmartScreenSize()
            val smartScreenWidth = smartScreenSize?.x ?: 0

            // Splits the leftover width evenly: a full width of 2560 and a strip width of 757 give
            // (2560 − 757) / 2 = 901.5, truncated to 901 on each side.
            val padding = ((fullWidth - smartScreenWidth) / 2.0f).toInt()

            rootView.setPadding(padding, 0, padding, 0)
        }
    }
}
