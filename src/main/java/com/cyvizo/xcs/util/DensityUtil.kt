package com.cyvizo.xcs.util

import android.content.Context

/**
 * dp to pixels by the display density of the given context, rounded to the nearest pixel; with no
 * context the value is taken as pixels already.
 */
object DensityUtil {
    fun dp2px(context: Context?, dp: Float): Int {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        return (dp * density + 0.5f).toInt()
    }
}
