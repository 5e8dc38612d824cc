/*
 * Downloads files over HTTP with OkHttp, keyed by a caller-chosen id, and reports progress,
 * success or failure through MultiCloudCallback. downloadProjectFile creates the target file,
 * enqueues a GET and stores the Call in downloadCalls. OkHttp's callback thread then hands the
 * body to saveStream, which copies it in 2048-byte chunks while reporting rounded progress.
 * cancelDownload marks an id in cancelDownloadFlags and cancels its call. Both the network failure
 * path and the copy loop read that flag to report code -3 instead of -1. Both maps are
 * synchronized because the caller's thread and OkHttp callback threads both touch them.
 */
package com.cyvizo.xcs.cloud

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object MultiCloudDownload {
    /**
     * The read and write timeouts are long, so slow large transfers are not cut off.
     */
    private val okClient = OkHttpClient.Builder().writeTimeout(1000, TimeUnit.SECONDS)
        .readTimeout(1000, TimeUnit.SECONDS).build()

    /**
     * Holds the calls in flight. The callbacks below remove an id's entry when its call ends.
     */
    private val downloadCalls = Collections.synchronizedMap(mutableMapOf<String, Call?>())
    /**
     * cancelDownload sets entries here, and the callbacks remove them once they have read them.
     */
    private val cancelDownloadFlags = Collections.synchronizedMap(mutableMapOf<String, Boolean?>())

    /** 下载项目文件
     * @param id 唯一用来标记不同下载任务
     * @param file 将下载到本地的文件对象
     * @param url 需要下载的文件地址
     * @param cloudCallback 回调函数*/
    fun downloadProjectFile(id: String, file: File, url: String, cloudCallback: MultiCloudCallback) {
        // An id still in the map has already been enqueued, so a repeat request for an id that is
        // in progress is ignored.
        if (downloadCalls[id]?.isExecuted() == true) {
            return
        }

        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                cloudCallback.onFailure(id, e.toString(), -1)
                return
            }
        }

        // GET the url and save to file
        val request = Request.Builder().url(url).build()
        val newCall = okClient.newCall(request)
        downloadCalls[id] = newCall
        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                downloadCalls.remove(id)
                // A cancelled call ends here with an IOException. The flag tells a user cancel
                // (-3) from a network error (-1).
                val code = if (cancelDownloadFlags[id] == true) -3 else -1
                cloudCallback.onFailure(id, e.toString(), code)
                cancelDownloadFlags.remove(id)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    downloadCalls.remove(id)
                    cloudCallback.onFailure(id, "HTTP ${response.code}", -1)
                    return
                }
                val contentLength = response.headers["Content-Length"]
                // Only an explicit zero length stops here. A missing header lets the download
                // proceed.
                if (contentLength != null && contentLength.toInt() == 0) {
                    response.close()
                    downloadCalls.remove(id)
                    cloudCallback.onFailure(id, "content length 0", -1)
                    return
                }

                // saveStream runs synchronously on the OkHttp callback thread, so the id stays in
                // downloadCalls until copying ends.
                saveStream(id, response, file, cloudCallback)
                downloadCalls.remove(id)
            }
        })
    }

    private fun saveStream(id: String, response: Response, toBeDownloadedFile: File, cloudCallback: MultiCloudCallback) {
        val responseBody = response.body ?: return
        val buf = ByteArray(2048)
        val inputStream = responseBody.byteStream()
        // OkHttp reports -1 here when the length is unknown, which the success check below relies
        // on.
        val totalSize = responseBody.contentLength()
        // 写入文件
        var outputStream: FileOutputStream? = null

        try {
            outputStream = FileOutputStream(toBeDownloadedFile)

            var progress = 0f
            var currentSize = 0
            var len: Int
            while (inputStream.read(buf).also { len = it } != -1) {
                outputStream.write(buf, 0, len)

                currentSize += len
                val df = DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
                // The ratio is rounded to two decimals with English symbols, so the dot parses
                // back with toFloat in any locale. For example, 1000 of 3000 bytes gives "0.33".
                progress = df.format(currentSize.toFloat() / totalSize).toFloat()
                println("download currentSize: $currentSize totalSize: $totalSize")
                // Capped at 0.99, so listeners reach completion only through onSuccess.
                cloudCallback.onProgress(id, progress.coerceAtMost(0.99f).toString())

                // Checked after each chunk. A cancel during the copy stops the loop and leaves the
                // partially written file.
                if (cancelDownloadFlags[id] == true) {
                    cloudCallback.onFailure(id, "cancel", -3)
                    cancelDownloadFlags.remove(id)
                    break
                }
            }

            // Success needs the last rounded ratio to equal 1.00, or the end of a stream of unknown length.
            if (progress == 1f || totalSize < 0 && len == -1) {
                cloudCallback.onSuccess(id, toBeDownloadedFile.path)
                cancelDownloadFlags.remove(id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // An exception during the copy is reported as -3 if a cancel was requested for this
            // id, and as -1 otherwise.
            val code = if (cancelDownloadFlags[id] != true) -1 else -3
            cloudCallback.onFailure(id, e.toString(), code)
            cancelDownloadFlags.remove(id)
        } finally {
            inputStream.close()
            outputStream?.close()
            outputStream?.flush()
        }
    }

    /**
     * A null id cancels every tracked call and clears the call map. With an id, only that call is
     * cancelled, and its flag stays set for the callbacks to read.
     */
    fun cancelDownload(id: String? = null) {
        id ?: run {
            // Iterating the key set of a synchronizedMap requires holding the map's lock, so that
            // no other thread modifies it meanwhile.
            synchronized(downloadCalls) {
                downloadCalls.keys.forEach {
                    cancelDownloadFlags[it] = true
                    downloadCalls[it]?.cancel()
                }
                downloadCalls.clear()
            }
            return
        }

        // The flag is set before cancel, so onFailure, which can fire right after cancel, already
        // sees it.
        cancelDownloadFlags[id] = true
        downloadCalls[id]?.cancel()
        downloadCalls.remove(id)
    }
}
