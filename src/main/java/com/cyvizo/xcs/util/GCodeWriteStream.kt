/*
 * Keeps one append-mode FileOutputStream per file path so G-code can be written to a file in
 * several calls and then closed.
 */
package com.cyvizo.xcs.util

import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object GCodeWriteStream {
    //记录文件写入流
    val writeGCodeMap = HashMap<String, FileOutputStream?>()

    /**
     * True both for a path that was never opened and for one already finished, since the value is
     * null in both cases.
     */
    fun isWriteFinish(fileName: String) = writeGCodeMap[fileName] == null

    fun getWriteStream(fileName: String): FileOutputStream {
        // Opens the stream lazily and caches it. If createOutputStream returns null, the !! throws
        // NullPointerException.
        return writeGCodeMap[fileName] ?: createOutputStream(fileName).also {
            writeGCodeMap[fileName] = it
        }!!
    }

    @Throws(IOException::class)
    fun setWriteFinish(fileName: String) {
        //写完成后关闭流并自动删除引用
        writeGCodeMap[fileName]?.run {
            flush()
            close()
        }
        // Leaving a null entry marks the file as finished, and a later getWriteStream reopens it
        // in append mode.
        writeGCodeMap[fileName] = null
    }

    fun createOutputStream(fileName: String): FileOutputStream? {
        /*
         * 1、创建文件；
         * 2、创建文件输出流；
         */
        var output: FileOutputStream? = null
        val file = File(fileName)
        if (!file.exists()) {
            // The path must contain "/"; the directory part is everything before the last slash.
            val dirPath = fileName.substring(0, fileName.lastIndexOf("/"))
            FileUtil.createFile(dirPath, file.name)
        }
        try {
            // Append mode keeps earlier content when a finished file is reopened.
            output = FileOutputStream(file, true)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return output
    }
}
