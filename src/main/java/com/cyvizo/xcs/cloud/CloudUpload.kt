package com.cyvizo.xcs.cloud

import android.app.Activity
import com.cyvizo.xcs.upload.OkHttpUpload
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Uploads a file to the object storage at baseUrl (PUT baseUrl/toPath with the user's token);
 * onSuccess gets the url of the stored object. requestAddFile then registers the upload with the
 * server API. One upload at a time: cancelUpload stops it and the callbacks report -3.
 */
class CloudUpload private constructor() {
    companion object {
        val instance: CloudUpload by lazy { CloudUpload() }
    }

    private val okClient = OkHttpClient.Builder().writeTimeout(1000, TimeUnit.SECONDS)
        .readTimeout(1000, TimeUnit.SECONDS).build()

    private var uploadCall: Call? = null

    @Volatile
    var isCanceled = false
        private set

    fun performCancelState(canceled: Boolean) {
        isCanceled = canceled
    }

    fun cancelUpload() {
        uploadCall?.cancel()
        uploadCall = null
    }

    fun startUpload(
        act: Activity,
        baseUrl: String,
        token: String,
        file: File,
        toPath: String,
        cloudCallback: CloudCallback
    ) {
        upload(baseUrl, token, file, toPath, "application/octet-stream".toMediaType(), cloudCallback)
    }

    /**
     * The corrected camera photo goes up as a jpeg.
     */
    fun startUploadCorrectPic(
        act: Activity,
        baseUrl: String,
        token: String,
        file: File,
        toPath: String,
        cloudCallback: CloudCallback
    ) {
        upload(baseUrl, token, file, toPath, "image/jpeg".toMediaType(), cloudCallback)
    }

    private fun upload(
        baseUrl: String,
        token: String,
        file: File,
        toPath: String,
        mediaType: MediaType,
        cloudCallback: CloudCallback
    ) {
        performCancelState(false)
        if (!file.exists()) {
            cloudCallback.onFailure("file not found: ${file.path}", -1)
            return
        }
        val objectUrl = baseUrl.trimEnd('/') + "/" + toPath.replace(File.separatorChar, '/').trimStart('/')
        // the part sent as a fraction with two decimals
        val df = DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        val request = try {
            Request.Builder().url(objectUrl).header("utoken", token)
                .put(OkHttpUpload.ProgressFileBody(file, mediaType) { total, sent ->
                    cloudCallback.onProgress(df.format(if (total > 0) sent.toDouble() / total else 1.0))
                }).build()
        } catch (e: IllegalArgumentException) {
            cloudCallback.onFailure(e.toString(), -1)
            return
        }
        val call = okClient.newCall(request)
        uploadCall = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cloudCallback.onFailure(e.toString(), if (isCanceled || call.isCanceled()) -3 else -1)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        cloudCallback.onSuccess(objectUrl)
                    } else {
                        cloudCallback.onFailure(it.message, it.code)
                    }
                }
            }
        })
    }

    /**
     * Registers an uploaded project with the server: POST apiUrl with the file's name, url, shot
     * image url, size and device extension id as JSON.
     */
    fun requestAddFile(
        apiUrl: String,
        token: String,
        fileName: String,
        fileUrl: String,
        shotUrl: String?,
        fileSize: String,
        extId: String?,
        callback: Callback
    ) {
        val body = Gson().toJson(
            mapOf(
                "fileName" to fileName,
                "fileUrl" to fileUrl,
                "shotUrl" to (shotUrl ?: ""),
                "fileSize" to fileSize,
                "extId" to (extId ?: "")
            )
        ).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        val request = Request.Builder().url(apiUrl).header("utoken", token).post(body).build()
        val call = okClient.newCall(request)
        uploadCall = call
        call.enqueue(callback)
    }
}
