/*
 * Download progress and outcome callbacks, each with an empty default, so implementers override
 * only what they need.
 */
package com.cyvizo.xdownloader

interface DownloadListener {
        fun downloading(progress: Float) {}
        fun downloadCancel() {}
        fun downloadPause() {}
        fun downloadError(msg: String) {}
        fun downloadComplete(downLoadFilePath: String) {}
}
