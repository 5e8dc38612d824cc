package com.cyvizo.xcs.upload

/**
 * Bytes sent so far (current) of the whole body (total).
 */
fun interface UploadProgressListener {
    fun onProgress(total: Long, current: Long)
}
