package com.cyvizo.xcs.rpc

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.FileOutputStream

fun String.getFileNameFromPath(): String {
    return this.substring(this.lastIndexOf("/") + 1)
}

fun String.getFileParentPath(): String {
    return this.substring(0, this.lastIndexOf("/"))
}

fun String.getFileSuffix(): String {
    return this.substring(this.lastIndexOf(".") + 1)

}

fun compressImageKeepResolution(inputPath: String, outputPath: String, quality: Int = 80) {
    try {
        // 加载原图
        val bitmap = BitmapFactory.decodeFile(inputPath)

        // 创建输出文件
        val outputStream = FileOutputStream(outputPath)

        // 压缩图片并保存
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        outputStream.flush()
        outputStream.close()

        // 释放资源
        bitmap.recycle()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
