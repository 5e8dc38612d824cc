/*
 * Copies an .xcs text file, moving each "base64" string value into its own numbered text file
 * under tempDir and replacing it in the copy with that file's web path from FilePathHelper.
 * divideXcsFile reads chunks into a buffer and cuts out each complete value it finds, writing the
 * text before it and the path to the copy. The unmatched remainder stays buffered for the next
 * chunk, and writeFile stores each payload. Files directly inside tempDir are deleted first, so
 * each call replaces earlier output there.
 */
package com.cyvizo.xcs.util

import com.cyvizo.xcs.FilePathHelper
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object XCSFileDivideUtil {

    @Throws(IOException::class)
    fun divideXcsFile(xcsPath: String, tempDir: String): String {
        val inputStream = FileInputStream(xcsPath)
        val isr = InputStreamReader(inputStream, "UTF-8")
        val br = BufferedReader(isr)
        // Reads are 100K chars; a value split across reads is completed later because unmatched
        // text stays in sb.
        var buffer = CharArray(1024 * 100)
        var len: Int

        val copyFile = File("$tempDir/xcs-copy.xcs")

        val tempDirFile = File(tempDir)

        if (!tempDirFile.exists()) tempDirFile.mkdirs() else {
            for (file in tempDirFile.listFiles()) {
                file.delete()
            }
            tempDirFile.deleteOnExit()
            tempDirFile.mkdirs()
        }

        if (copyFile.exists()) {
            copyFile.delete()
        }
        copyFile.createNewFile()

        val outputStream = FileOutputStream(copyFile)
        val osw = OutputStreamWriter(outputStream)
        val bw = BufferedWriter(osw)

        val sb = StringBuilder()
        var count = 0

        len = br.read(buffer)
        while (len > 0) {
            sb.append(String(buffer, 0, len))

            var start = sb.indexOf("\"base64\":\"")
            var end = 0
            if (start > 0) {
                end = sb.indexOf("\",\"", start)

                // Loops while a closing "," follows the marker. For example, with sb holding
                // a"base64":"XYZ","b it writes a, the marker and the path for image-1.txt, stores
                // XYZ, and keeps ","b.
                while (end > start) {
                    count++
                    val imageFileName = "image-$count.txt"
                    bw.write(sb.substring(0, start))
                    bw.write("\"base64\":\"")

                    bw.write(FilePathHelper.localPathToWebPath(tempDir + "/" + imageFileName))

                    val base64Data = sb.substring(start + "\"base64\":\"".length, end)
                    val path = tempDir + "/" + imageFileName
                    writeFile(path, base64Data)

                    // Text from the closing quote onward stays buffered, so that quote and the
                    // following comma go out with later output.
                    val left = sb.substring(end)
                    sb.clear()
                    sb.append(left)

                    bw.flush()

                    start = sb.indexOf("\"base64\":\"")
                    if (start == -1) start = 0
                    end = sb.indexOf("\",\"", start)
                }
            }

            len = br.read(buffer)
        }

        // Write the remaining
        bw.write(sb.toString())

        bw.flush()

        try {
            inputStream.close()
            isr.close()
            br.close()
            outputStream.close()
            osw.close()
            bw.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        println("finish copy file")

        return copyFile.absolutePath
    }

    private fun writeFile(path: String, data: String) {
        val outputStream = FileOutputStream(path)
        val osw = OutputStreamWriter(outputStream)
        val bw = BufferedWriter(osw)
        bw.write(data)
        bw.flush()

        outputStream.close()
        osw.close()
        bw.close()
    }
}
