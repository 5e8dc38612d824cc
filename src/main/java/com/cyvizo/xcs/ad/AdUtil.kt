/*
 * Classifies the device as a 12-inch or 32-inch screen by matching pixel width and density against
 * fixed pairs, or a vendor string, through one shared lazily built instance; metrics are re-read
 * on every call.
 */
package com.cyvizo.xcs.ad

import android.app.smdt.SmdtManagerNew
import android.content.Context
import android.os.Build
import com.cyvizo.xcs.logging.XCSLog

class AdUtil private constructor() {

    fun is12Inch(context: Context): Boolean {
        val screenWidthPixels = context.resources.displayMetrics.widthPixels
        val dpi = context.resources.displayMetrics.densityDpi
        val manufacturer = Build.MANUFACTURER
        XCSLog.d(TAG, "is12Inch: screenWidthPixels = $screenWidthPixels, dpi = $dpi, manufacturer = $manufacturer")
        // Since && binds tighter than ||, a 1600 px, 320 dpi screen matches with any manufacturer,
        // and the manufacturer match alone suffices at any resolution.
        return (screenWidthPixels == 1600 && dpi == 320 || manufacturer == "Alldocube")
    }

    fun isAlldocube(): Boolean {
        return Build.MANUFACTURER == "Alldocube"
    }

    fun is32Inch(context: Context): Boolean {
        val screenWidthPixels = context.resources.displayMetrics.widthPixels
        val dpi = context.resources.displayMetrics.densityDpi
        val smdtManagerNew = SmdtManagerNew.getInstance(context)
        val factoryCompany = smdtManagerNew.info_getFactoryCompany()
        XCSLog.d(TAG, "is32Inch: screenWidthPixels = $screenWidthPixels, dpi = $dpi")

        // Same precedence: 1080 px at 160 dpi, or the factory name by itself, returns true.
        return (screenWidthPixels == 1080 && dpi == 160 || factoryCompany == "ShiMeta")
    }

    companion object {
        private const val TAG = "AdUtil"

        /**
         * Built on first access; lazy's default synchronized mode yields a single instance across
         * threads.
         */
        val instance: AdUtil by lazy { AdUtil() }
    }

}
