/*
 * Converts images between files, content URIs and Base64 strings, and stores Base64 text in plain
 * files. The encoders prepend a data-URL header: base64Head for PNG, or a JPEG header when
 * uriToBase64 compresses. readBase64FromFile strips base64Head again, while base64ToFile expects
 * the bare payload. Each function stands alone, and failures are printed and reported as null or
 * false rather than thrown.
 */
package com.cyvizo.xcs.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

object Base64Util {
    /**
     * getRealBase64 and readBase64FromFile both strip this exact prefix, so changing it changes
     * what they recognise.
     */
    const val base64Head = "data:image/png;base64,"

    /**
     * 将图片转换成Base64编码
     *
     * @param file 待处理图片
     * @return 带前缀的Base64字符串，失败时返回null
     */
    fun imageFileToBase64(file: String): String? {
        val bm = BitmapFactory.decodeFile(file)
        var result: String? = null
        try {
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect, and the bitmap is
            // re-encoded whatever format the source file had.
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos)
            baos.flush()
            baos.close()

            val bitmapBytes = baos.toByteArray()
            //base64 是编码后的结果
            result = base64Head+Base64.encodeToString(bitmapBytes, Base64.DEFAULT)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }


    fun saveBase64ToFile(base64:String,temFile: File):Boolean{
        if (!temFile.exists()) {
            // The file is created first so FileWriter can open it; the writer then truncates it
            // and replaces any previous content.
            temFile.createNewFile()
        }

        var writer: FileWriter? = null
        try {
            writer = FileWriter(temFile)
            writer.flush()
            writer.write(base64)
            writer.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            try { writer?.close() } catch (ignored: IOException) { }
            return false
        }

    }

    fun readBase64FromFile(filePath:String):String?{
        try {
            val fileReader = FileReader(filePath)
            val br = BufferedReader(fileReader)//构造一个BufferedReader类来读取文件

            var line: String?
            val str = StringBuilder()

            try {
                while (br.readLine().also { line = it } != null) {
                    // Every line gets a trailing newline, including the last, so the result ends
                    // with "\n" even when the file did not.
                    str.append(line+ "\n")
                }
            } finally {
                br.close()
            }

            br.close()
            fileReader.close()
            var resultStr = str.toString()
            // replace removes every occurrence of the PNG header, not only a leading one, and
            // leaves a JPEG header in place.
            resultStr = resultStr.replace(base64Head,"")
            return resultStr

        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * base64转换成文件
     *
     * @param base64ImageData base64
     * @param file            文件
     */
    @Throws(IOException::class)
    fun base64ToFile(base64ImageData: String, file: File) {
        if (!file.exists()) {
            file.createNewFile()
        }
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            // The input must be the payload without a data-URL header; a decoding exception is
            // printed, and the file has already been created and truncated by then.
            val bitmapBytes = Base64.decode(base64ImageData, Base64.DEFAULT)
            fos.write(bitmapBytes)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 流close
            if (fos != null) {
                fos.flush()
                fos.close()
            }
        }
    }

    fun uriToBase64(context: Context, uri: Uri, compress: Boolean = true, quality: Int = 80): String? {
        val buffer = ByteArrayOutputStream()
        try {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                if (!compress) {
                    val byteBuffer = ByteArray(1024)
                    var len: Int
                    while (inputStream.read(byteBuffer).also { len = it } != -1) {
                        buffer.write(byteBuffer, 0, len)
                    }
                } else {
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    // With compression the decoded bitmap is re-encoded as JPEG at the given
                    // quality (0 to 100). It is recycled right away because only the encoded bytes
                    // are needed.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer)
                    bitmap.recycle()
                }
            }

            // If the resolver returns a null stream, the block above is skipped and the result is
            // just the header with an empty payload.
            val prefix = if (!compress) base64Head else "data:image/jpeg;base64,"
            val base64 = prefix + Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT)
            buffer.close()
            return base64
        } catch (e: Exception) {
            e.printStackTrace()
            buffer.close()
            return null
        }
    }
}
