package com.cyvizo.xcs.util

import com.cyvizo.xcs.logging.XCSLog
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile

/**
 * Unpacks .zip and .tar.gz archives into a folder.
 */
object UnzipUtil {
    private const val TAG = "UnzipUtil"

    /**
     * Unpacks path/zipName into targetPath. false when the archive can't be read.
     */
    fun unpackZip(path: String, zipName: String, targetPath: String): Boolean {
        val targetDir = File(targetPath)
        return try {
            ZipFile(File(path, zipName)).use { zip ->
                for (entry in zip.entries()) {
                    val out = File(targetDir, entry.name)
                    if (!out.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) continue
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> FileOutputStream(out).use { input.copyTo(it) } }
                    }
                }
            }
            true
        } catch (e: Exception) {
            XCSLog.e(TAG, "unpackZip error: $e")
            false
        }
    }

    fun unTarGzFileToDir(sourcePath: String, targetPath: String): Boolean {
        val targetDir = File(targetPath)
        return try {
            TarArchiveInputStream(GZIPInputStream(BufferedInputStream(FileInputStream(sourcePath)))).use { tis ->
                while (true) {
                    val entry = tis.nextEntry ?: break
                    val out = File(targetDir, entry.name)
                    if (!out.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) continue
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { tis.copyTo(it) }
                    }
                }
            }
            true
        } catch (e: Exception) {
            XCSLog.e(TAG, "unTarGzFileToDir error: $e")
            false
        }
    }
}
