package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.logging.XCSLog

import java.io.File

/**
 * Returns false only if the file is missing. Results of the individual deletes are not reported.
 */
fun File.deleteAll(): Boolean {
    if (!exists()) {
        XCSLog.d("File.deleteAll", "文件不存在")
        return false
    }
    if (isDirectory) {
        val files = listFiles()!!
        files.forEach {
            it.deleteAll()
        }
    } else {
        delete()
    }
    return true
}
