/*
 * Sends each file as a multipart POST through one shared OkHttp client and keeps each pending call
 * in a map under the caller's id. uploadFile builds the body and final URL. sendHttpRequest wraps
 * the body for progress, enqueues the call and records it; the async callbacks remove the entry
 * before reporting. cancelUpload uses the same map, and the object's monitor guards every access
 * to it.
 */
package com.cyvizo.mbservice.upload

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object HttpUploader {
    /**
     * With 0 and non-empty params, the params go into the multipart body; with any other value, or
     * with empty params, they go into the query string.
     */
    const val PARAMS_TYPE_FORM_DATA = 0
    const val PARAMS_TYPE_URL = 1

    /**
     * The 1000-second write and read timeouts limit idle time on each socket operation, not the
     * length of the whole transfer.
     */
    private val okClient = OkHttpClient.Builder()
            .writeTimeout(1000, TimeUnit.SECONDS)
            .readTimeout(1000, TimeUnit.SECONDS)
            .build()

    /**
     * An entry is added after enqueue and removed on completion, failure or cancel.
     */
    private val uploadCallMap = HashMap<String, Call>()

    fun uploadFile(
            id: String,
            file: File,
            url: String,
            params: Map<String, String>,
            paramsType: Int,
            contentType: String,
            onSuccess: (() -> Unit)? = null,
            onError: ((message: String) -> Unit)? = null,
            onProgress: ((Long) -> Unit)? = null) : String {

        // This throws before any request exists, so no callback fires for a missing file or a
        // directory.
        if(!file.exists() || !file.isFile){
            throw Exception("file dose not exist or file is a dir!")
        }

        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, RequestBody.create(contentType.toMediaTypeOrNull(), file))
        var urlWithParam = url
        // Non-empty form-data params go into the body; otherwise they are appended to the query string
        if (params.isNotEmpty() && paramsType == PARAMS_TYPE_FORM_DATA) {
            params.forEach{
                bodyBuilder.addFormDataPart(it.key, it.value)
            }
        } else {
            var paramsString = ""
            params.forEach{
                // Keys are not encoded and a trailing & is kept, so {a: "x y"} gives "a=x+y&".
                paramsString += "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}&"
            }
            // "h/u?k=1" becomes "h/u?k=1&a=x+y&", while "h/u" becomes "h/u?a=x+y&".
            urlWithParam += ((if(urlWithParam.contains("?")){"&"}else{"?"})+paramsString)
        }

        sendHttpRequest(id, bodyBuilder.build(), urlWithParam, onSuccess, onError, onProgress)

        return id
    }

    @Synchronized
    private fun sendHttpRequest(id: String,
                                fileRequestBody: RequestBody,
                                uploadUrl:String,
                                onSuccess: (() -> Unit)? = null,
                                onError: ((message: String) -> Unit)? = null,
                                onProgress: ((Long) -> Unit)? = null) {
        val body = ProgressRequestBody(fileRequestBody, onProgress)
        val request = Request.Builder().url(uploadUrl).post(body).build()
        // An id still mapped to an executed call returns here with no new request and no callback.
        if (uploadCallMap.containsKey(id)) {
            val call = uploadCallMap[id]
            if (call != null && call.isExecuted()) {
                return
            }
        }

        val call = okClient.newCall(request)

        call.enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // This locks the same monitor as the @Synchronized methods, so the removal cannot
                // interleave with them.
                synchronized(HttpUploader) { uploadCallMap.remove(id) }
                onError?.invoke(e.message.orEmpty())
            }

            override fun onResponse(call: Call, response: Response) {
                synchronized(HttpUploader) { uploadCallMap.remove(id) }
                // Only the status code is read, so the body can be closed first.
                response.close()
                if (response.isSuccessful) {
                    onSuccess?.invoke()
                } else {
                    onError?.invoke("HTTP ${response.code}")
                }
            }
        })
        // The put happens while the lock is still held, so a fast callback's removal waits and
        // cannot run before this put.
        uploadCallMap[id] = call
    }

    @Synchronized
    fun cancelUpload(id: String) {
        if (uploadCallMap.containsKey(id)) {
            val call = uploadCallMap[id]
            // Cancelling an enqueued call makes OkHttp call onFailure, which reaches onError.
            call?.cancel()
            uploadCallMap.remove(id)
        }
    }
}
