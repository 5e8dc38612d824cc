/*
 * Writes uploaded log data to a file under the app root and limits growth by wrapping later writes
 * back over the file. A write position for each positionKey is kept in the "LogPreferences" shared
 * preferences, so calls with the same key and path continue where the previous call stopped.
 */
package com.cyvizo.xcs.controller

import android.content.Context
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xlink.core.util.FileUtil
import com.yanzhenjie.andserver.http.RequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

class SaveLogHelper {
    companion object {
        @JvmStatic
        fun writeCyclic(context: Context, data: RequestBody, filePath: String, maxFileSize: Long, positionKey: String, reWrite: Boolean = false): String {
            // filePath is relative to the app root; the root comes from XCSContext, while the
            // preferences come from the context argument.
            var filePath = FileUtil.getAppRootPth(XCSContext.applicationContext) + File.separator + filePath
            try {
                val stream = data.stream()
                val file = File(filePath)
                // 使用 SharedPreferences 来存储每个文件的最后写入位置
                val sharedPreferences = context.getSharedPreferences("LogPreferences", Context.MODE_PRIVATE)

                // reWrite deletes the file, so the next branch writes from scratch and resets the
                // stored position.
                if (reWrite) {
                    if (file.exists()) {
                        file.delete()
                    }
                }
                // 如果文件不存在，直接写入
                if (!file.exists()) {
                    FileOutputStream(file).use { fileOutputStream ->
                        stream.copyTo(fileOutputStream)
                    }
                    // 更新 SharedPreferences 中的最后写入位置
                    val editor = sharedPreferences.edit()
                    editor.putLong(positionKey, data.length())
                    editor.apply()
                    return "{\"filePath\":\"" + filePath + "\"}"
                }

                // 如果文件存在且未超过限制，直接续写
                val currentFileSize = file.length()
                // The check runs before appending, so the file can pass the limit: with
                // maxFileSize 1000, a 900-byte file plus 300 bytes becomes 1200 bytes.
                if (currentFileSize < maxFileSize) {
                    FileOutputStream(file, true).use { fileOutputStream ->
                        stream.copyTo(fileOutputStream)
                    }
                    // 更新 SharedPreferences 中的最后写入位置
                    val editor = sharedPreferences.edit()
                    editor.putLong(positionKey, currentFileSize + data.length())
                    editor.apply()
                    return "{\"filePath\":\"" + filePath + "\"}"
                }

                // 如果超过限制，从指定位置继续写入
                var lastWritePosition = sharedPreferences.getLong(positionKey, 0) // 默认为 0

                // 打开文件并从 lastWritePosition 位置开始写
                RandomAccessFile(file, "rw").use { randomAccessFile ->
                    if (lastWritePosition >= currentFileSize) {
                        // A position at or past the end wraps to the start: for a 1200-byte file
                        // with 1200 stored, the next 300 bytes overwrite bytes 0 to 299 and 300 is
                        // stored; the write after that fills 300 to 599.
                        lastWritePosition = 0
                    }
                    randomAccessFile.seek(lastWritePosition)
                    val buffer = ByteArray(8192)
                    var bytesRead: Int = 0
                    while ((stream.read(buffer).also { bytesRead = it }) != -1) {
                        // 从流中写入数据
                        randomAccessFile.write(buffer, 0, bytesRead)
                    }
                }

                // 更新 SharedPreferences 中的最后写入位置
                val newWritePosition = lastWritePosition + data.length()
                // Positions advance by the body's declared length, not by the number of bytes
                // actually copied.
                val editor = sharedPreferences.edit()
                editor.putLong(positionKey, newWritePosition)
                editor.apply()

                return "{\"filePath\":\"" + filePath + "\"}"
            } catch (e:Exception) {
                // On any exception the same JSON with the path is returned, so callers get no
                // failure flag.
                e.printStackTrace()
                return "{\"filePath\":\"" + filePath + "\"}"
            }
        }
    }
}
