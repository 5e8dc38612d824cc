/*
 * Extension helpers that recreate a file empty, first building any missing parent directories, and
 * that copy one file's bytes onto another.
 */
package com.cyvizo.xcs.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

fun String.newFile(): File {
    File(this).apply {
        //如果文件存在则删除，创建新文件
        if (exists()) {
            //是删除文件还是删除文件所在的路径，二者的效果是不一样的
            delete()
        }

        var parent = parentFile

        // mkdirs builds the whole missing chain, so after one pass the upward walk meets an
        // existing parent and stops.
        while (parent?.exists() == false) {
            parent.mkdirs()
            parent = parent.parentFile
        }

        createNewFile()

        return this
    }
}
/**
 * Works like String.newFile, but returns the result of createNewFile rather than the File.
 */
fun File.newFile(): Boolean {
        //如果文件存在则删除，创建新文件
        if (exists()) {
            //是删除文件还是删除文件所在的路径，二者的效果是不一样的
            delete()
        }

        var parent = parentFile

        while (parent?.exists() == false) {
            parent.mkdirs()
            parent = parent.parentFile
        }

        return createNewFile()
}



fun File.copyTo(file: File) {
    return FileInputStream(this).use { input ->
        FileOutputStream(file).use { output ->
            input.copyTo(output)
        }
    }
}
