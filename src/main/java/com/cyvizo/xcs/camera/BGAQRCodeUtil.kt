package com.cyvizo.xcs.camera

import android.content.Context

object BGAQRCodeUtil {

    /**
     * Height of the system status bar in pixels, 0 when the system does not define one.
     */
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
