package com.cyvizo.xcs.util

import android.util.Base64
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Talks to the desktop app's status endpoint named in a scanned QR code: each step of the photo
 * transfer (scaned, upload-success, upload-error, upload-cancel) is POSTed there as JSON with the
 * user's token.
 */
object ScanQRHttpRequestUtil {

    interface ResponseListener {
        fun onSuccess()
        fun onFail()
    }

    private val gson = Gson()

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * The QR code carries Base64 text of a JSON object; null when it is not Base64.
     */
    fun decodeFromBase64(code: String): String? {
        return try {
            String(Base64.decode(code, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun createRequestBodyData(sn: String, success: Boolean, fileUrl: String? = null): Map<String, Any> {
        val data = mutableMapOf<String, Any>("sn" to sn, "success" to success)
        if (fileUrl != null) {
            data["url"] = fileUrl
        }
        return data
    }

    fun createScanQrRequestBody(id: String, type: String, status: String, data: Map<String, Any>): String {
        return gson.toJson(mapOf("id" to id, "type" to type, "status" to status, "data" to data))
    }

    fun sendPostRequest(url: String, body: String, uToken: String, listener: ResponseListener): Call {
        val request = Request.Builder().url(url).header("utoken", uToken)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onFail()
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) listener.onSuccess() else listener.onFail()
                }
            }
        })
        return call
    }
}
