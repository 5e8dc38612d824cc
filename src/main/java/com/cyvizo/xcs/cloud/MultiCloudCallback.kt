package com.cyvizo.xcs.cloud

/**
 * CloudCallback for MultiCloudDownload: every call names the task id it belongs to.
 */
interface MultiCloudCallback {
    fun onSuccess(id: String, result: String)

    fun onProgress(id: String, progress: String)

    fun onFailure(id: String, error: String, code: Int)
}
