package com.cyvizo.xcs.cloud

import com.cyvizo.xcs.download.FileDownloadHelper
import java.io.File

/**
 * The one cloud project download of the page; a new download replaces the one before.
 */
object CloudDownload {
    private val downloadHelper = FileDownloadHelper()

    fun downloadProjectFile(file: File, url: String, cloudCallback: CloudCallback) {
        downloadHelper.downloadProjectFile(file, url, cloudCallback)
    }

    fun cancelDownload() {
        downloadHelper.cancelDownload()
    }
}
