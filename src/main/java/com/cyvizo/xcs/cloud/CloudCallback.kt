package com.cyvizo.xcs.cloud

/**
 * Progress of one cloud transfer: progress is a fraction as text ("0.42"), result the local path
 * (download) or the remote url (upload); code -1 is a failure, -3 a cancel, other codes are HTTP
 * statuses.
 */
interface CloudCallback {
    fun onSuccess(result: String)

    fun onFailure(error: String, code: Int)

    fun onProgress(progress: String)
}
