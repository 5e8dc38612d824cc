/*
 * Handles local HTTP endpoints that save and read files. Each handler first requires
 * isLocalHostRequest and returns null (or a refusal message) when it fails. OPTIONS requests only
 * get cross-origin headers. saveXCSFile sends log writes to SaveLogHelper and other uploads to
 * SaveXCSHelper, while readFile maps a request path to a local path and streams either a plain
 * file or a content URI.
 */
package com.cyvizo.xcs.controller

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.common.XCSContext
import com.yanzhenjie.andserver.framework.body.StreamBody
import com.yanzhenjie.andserver.http.HttpMethod
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse
import com.yanzhenjie.andserver.http.RequestBody
import com.yanzhenjie.andserver.util.MediaType
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress

class FileController {

    /**
     * Returns the helper's JSON string, or null when the request is refused, when it is OPTIONS,
     * or when there is no body.
     */
    fun saveXCSFile(data: RequestBody?, request: HttpRequest, response: HttpResponse): String? {
        if (!isLocalHostRequest(request)) {
            return null
        }
        if (request.method == HttpMethod.OPTIONS) {
            setCrossOriginHeader(response)
            return null
        } else {
            val type = request.getParameter("type") ?: ""
            val path = request.getParameter("path") ?: ""
            // type is matched by substring, so any type containing "writeLog" takes the cyclic log
            // path; maxSize defaults to 1000 bytes, and a non-numeric value throws
            // NumberFormatException.
            return if (type.contains("writeLog") && data != null) {
                val maxSize = request.getParameter("maxSize")?.toLong() ?: 1000L
                val key = request.getParameter("key") ?: ""
                val reWrite = request.getParameter("reWrite")?.toBoolean() ?: false
                SaveLogHelper.writeCyclic(XCSContext.applicationContext, data, path, maxSize, key, reWrite)
            } else if (data != null) {
                val isAppend = request.getParameter("isAppend")?.toBoolean() ?: false
                SaveXCSHelper.saveFile(data, path, type, isAppend)
            } else {
                null
            }
        }
    }

    fun test(request: HttpRequest): String {
        if (!isLocalHostRequest(request)) {
            return "IP访问不允许"
        }
        println("request = ")
        return "success"
    }

    /**
     * A path that maps to "/data/x.png" is streamed from disk, with its length and media type
     * taken from the file; a "content:" path is opened through the content resolver; anything else
     * yields null.
     */
    fun readFile(
        path: String,
        response: HttpResponse,
        request: HttpRequest
    ): StreamBody? {
        if (!isLocalHostRequest(request)) {
            return null
        }
        if (request.method == HttpMethod.OPTIONS) {
            setCrossOriginHeader(response)
            return null
        } else {
            val localPath: String = FilePathHelper.requestPathToLocalPath(path)
            if (localPath.startsWith("/")) {
                val inputStream = FileInputStream(File(localPath))
                val length: Long = File(localPath).length()
                val mediaType: MediaType = MediaType.getFileMediaType(File(localPath).name)
                return StreamBody(inputStream, length, mediaType)
            } else if (localPath.startsWith("content:")) {
                val localFilePath = checkSelfDefinedName(localPath)
                val contentResolver: ContentResolver = XCSContext.applicationContext.contentResolver
                // This stream is not closed here; it is passed to the returned StreamBody.
                val inputStream = contentResolver.openInputStream(Uri.parse(localFilePath))
                val cursor = contentResolver.query(Uri.parse(localFilePath), null, null, null, null)
                try {
                    // The size and display name come from the cursor's first row, and the name
                    // sets the media type; the finally closes only the cursor.
                    val nameIndex = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)!!
                    val sizeIndex = cursor?.getColumnIndex(OpenableColumns.SIZE)!!
                    cursor?.moveToFirst()
                    val size = cursor!!.getLong(sizeIndex)
                    return StreamBody(inputStream, size, MediaType.getFileMediaType(cursor?.getString(nameIndex)))
                } finally {
                    cursor?.close()
                }
            } else return null
        }
    }

    // Strips a "?xcstest." suffix appended to content URIs
    private fun checkSelfDefinedName(localFilePath: String): String {
        return if (localFilePath.contains("?xcstest.")) {
            localFilePath.subSequence(0, localFilePath.indexOf("?xcstest.")).toString()
        } else
            localFilePath
    }

    /**
     * Allows any origin and any header for POST, GET and OPTIONS, which the OPTIONS branches above
     * depend on.
     */
    private fun setCrossOriginHeader(response: HttpResponse) {
        response.setHeader("Access-Control-Allow-Origin", "*")
        response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS")
        response.setHeader(
            "Access-Control-Allow-Headers",
            "*"
        )
    }

    private fun isLocalHostRequest(request: HttpRequest): Boolean {
        if (XCSContext.isDebug) {
            return true;
        }
        val host = request.getHeader("HOST")
        val remote = request.remoteAddr
        return host != null && host.contains("localhost", true) &&
            remote != null && InetAddress.getByName(remote).isLoopbackAddress
    }
}
