/*
 * Passes a bitmap, its pixel size and the target sizes from a SizeInfo to a native correction
 * routine, and returns the corrected bitmap. The native object is built on first use inside the
 * try block, so any Throwable from its construction or from the call is logged and yields null.
 */
package com.cyvizo.xcs.camera

import android.graphics.Bitmap
import com.cyvizo.wasm.NativeLib
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.GsonGetHelper

/**
 * JNI转调辅助类,执行图像校正算法
 */
object CorrectAlgorithmHelper {

    private const val TAG = "CorrectAlgorithmHelper"

    private val nativeHelper: NativeLib by lazy {
        NativeLib()
    }

    fun doImageCorrectForDDevice(bitmap: Bitmap, sizeInfo: SizeInfo): Bitmap? {
        // Logs the size info as JSON under CorrectHelper's tag, not this object's TAG.
        XCSLog.e(CorrectHelper.TAG, GsonGetHelper.gson.toJson(sizeInfo))
        return try {
            nativeHelper.correctLocation(
                bitmap,
                bitmap.width,
                bitmap.height,
                sizeInfo.width,
                sizeInfo.height,
                sizeInfo.minWidth,
                sizeInfo.minHeight
            )
        } catch (t: Throwable) {
            XCSLog.e(TAG, "doImageCorrectForDDevice err : ${t.message}")
            return null
        }
    }
}
