/*
 * Copies bundled assets into app storage through ExtResHelper unless the given URL uses plain
 * http, and logs how many milliseconds the copy took.
 */
package com.cyvizo.xcs.util

import android.content.Context
import com.cyvizo.xcs.logging.XCSLog

object AssetCopyUtil {
    private const val TAG = "AssetCopyUtil"

    fun isLocalDebug(url: String?): Boolean {
        return url?.startsWith("http://") ?: false
    }

    fun copyMainAssets(context: Context, url: String? = null, needCopyScreenImg: Boolean = true) {
        if (isLocalDebug(url)) {
            return
        }
        val start = System.currentTimeMillis()
        // When needCopyScreenImg is false, only the default screen images are skipped; main, exts
        // and the new-exts check still run.
        if (needCopyScreenImg) {
            ExtResHelper.copyDefaultScreensImg(context)
        }
        ExtResHelper.copyAppMain(context, "main")
        ExtResHelper.copyAppExts(context, "exts")
        ExtResHelper.checkNewExts(context)

        val time = System.currentTimeMillis() - start
        XCSLog.d(TAG, "CopyAppAssets execution time: ${time} ms")
    }

}
