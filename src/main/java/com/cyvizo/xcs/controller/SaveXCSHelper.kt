/*
 * Saves an uploaded body to a local file and returns JSON with result true and the service-form
 * path as both filePath and fileUrl. The "localhost/" part is removed from the path,
 * FilePathHelper normalizes it, and it is placed under the app root unless type is "fullpath".
 */
package com.cyvizo.xcs.controller

import com.google.gson.Gson
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.util.GCodeWriteStream
import com.cyvizo.xcs.util.newFile
import com.cyvizo.xlink.core.util.FileUtil
import com.yanzhenjie.andserver.http.RequestBody
import java.io.File
import java.io.FileOutputStream

class SaveXCSHelper {
    companion object {
        fun saveFile(data: RequestBody, path: String, type: String, isAppend: Boolean): String {
            val pathWithoutLocalhost = path.replace("localhost/", "")
            val stream = data.stream()

            var filePath = FilePathHelper.checkLocalFilePath(pathWithoutLocalhost)

            // A path ending in "/" names a directory, so a file name made from the current time in
            // milliseconds plus ".tmp" is appended.
            if (path.endsWith("/")) {
                filePath = filePath + System.currentTimeMillis() + ".tmp"
            }
            if (type != "fullpath") {
                filePath = FileUtil.getAppRootPth(XCSContext.applicationContext) + filePath
            }
            // Appending ignores type, so a "writeGcode" append goes through a plain
            // FileOutputStream.
            if (isAppend) {
                val fileOutputStream = FileOutputStream(File(filePath), true)
                fileOutputStream.use { stream.copyTo(it) }
            } else {
                val fileOutputStream = if (type == "writeGcode") {
                    GCodeWriteStream.getWriteStream(filePath)
                } else {
                    val file = filePath.newFile()
                    FileOutputStream(file)
                }
                // The G-code stream stays open across calls until GCodeWriteStream.setWriteFinish closes it.
                if (type == "writeGcode") stream.copyTo(fileOutputStream) else fileOutputStream.use { stream.copyTo(it) }
            }
            // The request stream is closed only on success; an exception from the writes above
            // propagates to the caller.
            stream.close()
            val result = mutableMapOf<String, Any>()
            result["result"] = true
            result["filePath"] = FilePathHelper.localPathToServicePath(filePath)
            result["fileUrl"] = FilePathHelper.localPathToServicePath(filePath)
            return Gson().toJson(result)
        }
    }
}
