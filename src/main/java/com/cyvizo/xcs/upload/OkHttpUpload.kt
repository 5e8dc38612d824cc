package com.cyvizo.xcs.upload

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer
import okio.source
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Sends a G-code file to a machine on the LAN at url, as a multipart form or as a plain stream.
 * extraInfo goes along as form fields (form) or headers (stream), toPath names where the machine
 * stores the file. One upload at a time: cancelUpload stops it.
 */
object OkHttpUpload {
    private val okClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(1000, TimeUnit.SECONDS).readTimeout(1000, TimeUnit.SECONDS).build()

    private val octetStream = "application/octet-stream".toMediaType()

    private var uploadCall: Call? = null

    /**
     * POST multipart/form-data: the file under the field name, plus "path" = toPath.
     */
    fun uploadGcodeFileForm(
        file: File,
        url: String,
        extraInfo: Map<String, String>,
        name: String,
        toPath: String,
        callback: Callback,
        listener: UploadProgressListener
    ) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        extraInfo.forEach { (key, value) -> builder.addFormDataPart(key, value) }
        builder.addFormDataPart("path", toPath)
        builder.addFormDataPart(name, file.name, ProgressFileBody(file, octetStream, null))
        val body = ProgressBody(builder.build(), listener)
        enqueue(Request.Builder().url(url).post(body).build(), callback)
    }

    /**
     * POST the raw bytes, with name, toPath and fileName as query parameters.
     */
    fun uploadGcodeFileStream(
        file: File,
        url: String,
        extraInfo: Map<String, String>,
        name: String,
        toPath: String,
        fileName: String,
        callback: Callback,
        listener: UploadProgressListener
    ) {
        val httpUrl = url.toHttpUrl().newBuilder()
            .addQueryParameter("name", name)
            .addQueryParameter("path", toPath)
            .addQueryParameter("fileName", fileName)
            .build()
        val builder = Request.Builder().url(httpUrl).post(ProgressFileBody(file, octetStream, listener))
        extraInfo.forEach { (key, value) -> builder.header(key, value) }
        enqueue(builder.build(), callback)
    }

    fun cancelUpload() {
        uploadCall?.cancel()
        uploadCall = null
    }

    private fun enqueue(request: Request, callback: Callback) {
        val call = okClient.newCall(request)
        uploadCall = call
        call.enqueue(callback)
    }

    /** The file streamed as the request body, each part sent reported to the listener. */
    internal class ProgressFileBody(
        private val file: File,
        private val mediaType: MediaType,
        private val listener: UploadProgressListener?
    ) : RequestBody() {
        override fun contentType(): MediaType = mediaType

        override fun contentLength(): Long = file.length()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            var sent = 0L
            file.source().use { source ->
                while (true) {
                    val read = source.read(sink.buffer, 8192)
                    if (read == -1L) break
                    sent += read
                    sink.flush()
                    listener?.onProgress(total, sent)
                }
            }
        }
    }

    /**
     * Counts the bytes of a whole (multipart) body as it is written.
     */
    private class ProgressBody(
        private val body: RequestBody,
        private val listener: UploadProgressListener
    ) : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            val counting = object : okio.ForwardingSink(sink) {
                var sent = 0L
                override fun write(source: okio.Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    sent += byteCount
                    listener.onProgress(total, sent)
                }
            }
            val buffered = counting.buffer()
            body.writeTo(buffered)
            buffered.flush()
        }
    }
}
