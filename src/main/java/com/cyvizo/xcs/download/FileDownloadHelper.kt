/*
 * Downloads a URL into a given file over a shared OkHttp client and reports progress, success or
 * failure through a CloudCallback. downloadProjectFile enqueues the request asynchronously, and a
 * successful response is copied to the file by saveStream in 2048-byte chunks. cancelDownload
 * cancels the call and sets a flag that the copy loop checks after each chunk.
 */
package com.cyvizo.xcs.download

import com.cyvizo.xcs.cloud.CloudCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class FileDownloadHelper {
    companion object {
        /**
         * Created on first use and shared by every instance, with 5000-second read and write
         * timeouts.
         */
        internal val okClient: OkHttpClient by lazy {
            OkHttpClient.Builder().writeTimeout(5000, TimeUnit.SECONDS)
                .readTimeout(5000, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * Last enqueued call, kept so a later download or cancelDownload can cancel it.
     */
    private var downloadCall: Call? = null
    private var isCancelDownload = false

    fun downloadProjectFile(
        file: File,
        url: String,
        cloudCallback: CloudCallback
    ) {
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                cloudCallback.onFailure(e.toString(), -1)
            }
        }
        val request: Request = Request.Builder().url(url).build()
        // A call that was already started is cancelled before the new one replaces it.
        if (downloadCall != null && downloadCall!!.isExecuted()) {
            downloadCall?.cancel()
        }
        val call: Call = okClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                downloadCall = null
                cloudCallback.onFailure(e.toString(), -1)
            }

            @Throws(java.io.IOException::class)
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // Cleared for each response so that an earlier cancelDownload does not stop this
                // copy.
                isCancelDownload = false
                if (!response.isSuccessful) {
                    response.close()
                    cloudCallback.onFailure("HTTP ${response.code}", -1)
                    return
                }
                saveStream(response, file, cloudCallback)
            }
        })
        downloadCall = call
    }

    private fun saveStream(response: Response, file: File, cloudCallback: CloudCallback) {
        val body = response.body ?: return
        val bs = ByteArray(2048)  // 缓冲区
        val stream = body.byteStream()
        var fos: FileOutputStream? = null
        try {
            val totalSize = body.contentLength()
            fos = FileOutputStream(file)
            var currentSize = 0
            var size: Int
            var progress = 0f
            while (stream.read(bs).also { size = it } != -1) {
                fos.write(bs, 0, size)
                currentSize += size
                // Locale.ENGLISH keeps "." as the separator so toFloat can parse the text; 1500 of
                // 2000 bytes gives "0.75", then 0.75.
                progress =
                    DecimalFormat(
                        "0.00",
                        DecimalFormatSymbols.getInstance(Locale.ENGLISH)
                    )
                        .format((currentSize.toFloat() / totalSize)).toFloat()
                println("download currentSize: $currentSize totalSize: $totalSize")
                // Capped so the listener sees at most 0.99 before onSuccess; a full 2000-byte body
                // reports 0.99, then succeeds.
                cloudCallback.onProgress(progress.coerceAtMost(0.99f).toString())
                if (isCancelDownload) {
                    cloudCallback.onFailure("cancel", -1)
                    break
                }
            }
            // Succeeds only if the rounded ratio reached 1, or if the length was unknown (-1) and
            // the stream ended.
            if (progress == 1f || totalSize < 0 && size == -1) {
                cloudCallback.onSuccess(file.path)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            cloudCallback.onFailure(e.toString(), -1)
        } finally {
            stream.close()
            if (fos != null) {
                fos.close()
                fos.flush()
            }
        }
    }

    /**
     * The loop may already be running, so it stops at its next chunk and reports "cancel".
     */
    fun cancelDownload() {
        downloadCall?.cancel()
        downloadCall = null
        isCancelDownload = true
    }
}
