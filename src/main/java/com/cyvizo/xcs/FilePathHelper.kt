/*
 * Maps between the local-file URLs that web content requests, app-relative paths and their web or
 * service forms, and opens the file such a URL names. readLocalFile uses getLocalFilePath to cut
 * the path out of the URL and checkSelfDefinedName to drop a "?xcstest." suffix. It then opens the
 * result as a plain file or a content URI. The other converters add or strip the "localhost/"
 * prefix. checkLocalFilePath is the last step of every URL-to-path conversion, so those results
 * start with "/" unless they carry a scheme.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.net.Uri
import android.text.TextUtils

import com.cyvizo.xcs.util.XCSFileDivideUtil
import com.cyvizo.xlink.core.util.FileUtil

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URLDecoder

object FilePathHelper {

    const val virtualPicturePath = "?xcstest."

    const val localFileStart = "localhost"
    const val localIp = "127.0.0.1"

    var httpBaseUrl: String = ""
    /**
     * Computed once, when the object is initialized, so assigning httpBaseUrl afterwards does not
     * change baseUrl.
     */
    val baseUrl = "" + httpBaseUrl + "/${localFileStart}"

    /**
     * 例：https://web.example/apps/blockly/localhost/file:///data/files/calibration/.cache/sample.ulib?jsonType=CogAndUlib&xcsFile=file:///data/files/project/sample
     * url不包含"localhost/"或包含"isAppend="时返回null
     */
    fun readLocalFile(activity: Activity, url: String): InputStream? {
        if (url.contains("${localFileStart}/")) {
            if (url.contains("isAppend=")) return null
            var urlPath = getLocalFilePath(url)
            urlPath = checkSelfDefinedName(urlPath)
            // encodedPath drops the scheme and leaves
            // "/data/files/calibration/.cache/sample.ulib", still percent-encoded until the decode
            // below.
            if (urlPath.startsWith("file:")) urlPath = Uri.parse(urlPath).encodedPath ?: urlPath
            try {
                when {
                    urlPath.startsWith("/") -> {
                        var filePath = URLDecoder.decode(urlPath, "UTF-8")
                        // Decoding can turn an encoded %3F into a real "?", so the path is cut
                        // there again; a "?" at position 0 is never cut.
                        val paramPos = filePath.indexOf("?")
                        if (paramPos > 0) {
                            filePath = filePath.substring(0, paramPos)
                        }
                        val file = File(filePath)
                        // A missing file yields an empty stream, not null.
                        if (!file.exists()) return ByteArrayInputStream(ByteArray(0), 0, 0)
                        //超过60MB的xcs文件先分割后再读取
                        if (FileUtil.getFileType(file.name) == "xcs" && file.length() > 60*1024*1024) {
                            val outFilePath = "${FileUtil.getAppRootPth(activity)}/dividexcs"
                            // The app root's dividexcs folder is passed as the output location,
                            // and the returned path is opened instead of the original file.
                            filePath = XCSFileDivideUtil.divideXcsFile(filePath, outFilePath)
                        }
                        return FileInputStream(filePath)
                    }
                    urlPath.startsWith("content:") -> {
                        return activity.contentResolver.openInputStream(Uri.parse(urlPath))
                    }
                    else -> {
                        return null
                    }

                }
            } catch (e: Exception) {
                // Any failure while decoding or opening is only logged, and control falls through
                // to return null.
                e.printStackTrace()
            }
        }
        return null

    }

    /**
     * url例：https://web.example/apps/sample/localhost/files/debug-console.log?t=1
     * return  /files/debug-console.log
     * @param url
     * @return
     */
    fun getLocalFilePath(url: String): String {
        // Without "localhost/" the search starts at 0, so the whole URL up to its first "?" is
        // kept.
        var startIndex = url.indexOf("${localFileStart}/")
        if (startIndex < 0) startIndex = 0
        var endIndex = url.indexOf("?", startIndex)
        if (endIndex <= 0) endIndex = url.length
        // Traced: the sample gives "localhost/files/debug-console.log", then
        // "files/debug-console.log", and checkLocalFilePath turns it into
        // "/files/debug-console.log".
        return checkLocalFilePath(url.subSequence(startIndex, endIndex).toString().replace("${localFileStart}/",""))
    }

    /**
     * 例：app_directory/project/demo/.cache/sample.ulib
     *
     * 转换为：localhost/app_directory/project/demo/.cache/sample.ulib
     * */
    fun localPathToWebPath(path: String): String {
        // Empty input is returned as is, so no bare "localhost/" is produced.
        if (TextUtils.isEmpty(path)) return path
        return "${localFileStart}/" + path
    }

    /**
     * 例：http://192.168.1.102:63342/xcs-frontend/dist/apps/send/localhost/app_directory/demo/.cache/sample.ulib?jsonType=CogAndUlib&xcsFile=app_directory/demo
     * */
    fun requestHttpPathToLocalPath(requestPath: String): String {
        // replace removes every occurrence of baseUrl plus the separator, not only a leading one.
        return checkLocalFilePath(checkSelfDefinedName(requestPath).replace(baseUrl + File.separator, ""))
    }

    //去掉"?xcstest."及其后的自定义名称
    private fun checkSelfDefinedName(localFilePath: String):String{
        if (localFilePath.contains(virtualPicturePath)) {
            // Cuts at the first occurrence, so "a/b.png?xcstest.name" becomes "a/b.png".
            return localFilePath.subSequence(0,localFilePath.indexOf(virtualPicturePath)).toString()
        }
        return localFilePath
    }

    /**
     * 例：http://192.168.1.102:63342/xcs-frontend/dist/apps/send/localhost/app_directory/demo/.cache/sample.ulib?jsonType=CogAndUlib&xcsFile=app_directory/demo
     * */
    fun requestPathToLocalPath(requestPath: String): String {
        // Only the literal "localhost" plus separator is removed, wherever it occurs; any scheme
        // and host in front of it are kept.
        return checkLocalFilePath(requestPath.replace(localFileStart + File.separator, ""))
    }

    /**
     * 例：app_directory/project/demo/.cache/sample.ulib
     *
     * 转换为：/localhost/app_directory/project/demo/.cache/sample.ulib
     * */
    fun localPathToServicePath(path: String): String {
        if (TextUtils.isEmpty(path)) return path
        // For "app_directory/a.ulib" the result is baseUrl, then "/", then the path.
        return baseUrl + "/" + path
    }

    fun checkLocalFilePath(filePath:String):String{
        if (filePath.startsWith("/") || filePath.contains("://")) return filePath
        return "/$filePath"
    }
}
