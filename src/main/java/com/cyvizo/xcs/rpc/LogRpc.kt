/*
 * Serves two RPC methods from the web side over the xlink RPC channel. "share" passes the path of
 * logCache.txt under the app root to the optional native handler and replies "success".
 * "compressLog" gathers XCSLog output, logCache.txt, task/gcode.txt and the task/originalData tree
 * into one timestamped zip in the cache directory. It then replies with the zip's absolute path.
 */
package com.cyvizo.xcs.rpc

import android.app.Activity
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LogRpc(
    private val act: Activity,
    private val rpcSend: IRpcSend,
    private val nativeRpcHandler: INativeRpcHandler? = null,
) : IRpc {

    /**
     * zipPath is the entry name inside the archive, not a filesystem path.
     */
    private data class ZipEntryFile(val file: File, val zipPath: String)

    override fun handle(rpcRequest: RpcRequest) {
        /**
         * Any other method name is ignored and gets no response at all.
         */
        when (rpcRequest.method) {
            "share" -> {
                val sharePath = FileUtil.getAppRootPth(act) + File.separator + "logCache.txt"
                nativeRpcHandler?.shareFile(sharePath)
                rpcSend.sendResponse(rpcRequest, "success")
            }

            "compressLog" -> {
                // A null result, meaning nothing was found or compression failed, is sent as an
                // empty string, so the caller must treat "" as failure.
                val zipFile = compressXCSLogFiles()
                rpcSend.sendResponse(rpcRequest, zipFile?.absolutePath ?: "")
            }
        }
    }

    /**
     * 递归收集目录下的所有文件
     */
    private fun addFilesRecursively(dir: File, fileList: MutableList<ZipEntryFile>, basePath: String) {
        // listFiles() returns null for unreadable or vanished directories, and that subtree is
        // then skipped.
        dir.listFiles()?.forEach { file ->
            if (file.isFile) {
                // For example, task/originalData/a/b.bin on disk becomes entry
                // "task/originalData/a/b.bin", so the folder layout is kept under the given base
                // path.
                val zipPath = "$basePath/${file.name}"
                fileList.add(ZipEntryFile(file, zipPath))
            } else if (file.isDirectory) {
                addFilesRecursively(file, fileList, "$basePath/${file.name}")
            }
        }
    }

    private fun compressXCSLogFiles() : File? {
        try {
            // Falls back to internal cache when external storage is unavailable.
            val cacheDir = act.externalCacheDir ?: act.cacheDir
            // Every zip is written here, and the directory is emptied first, so earlier archives
            // do not pile up.
            val compressDir = File(cacheDir, "compressLog").apply {
                if (!exists()) mkdirs()
            }

            // 清理旧的压缩日志文件
            compressDir.listFiles()?.forEach { it.delete() }

            // The second-resolution timestamp keeps names distinct between calls.
            val zipFileName = "xcs_logs_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.zip"
            val zipFile = File(compressDir, zipFileName)

            // 收集所有需要压缩的日志文件
            val filesToZip = mutableListOf<ZipEntryFile>()

            // 1. 获取应用 root 目录
            val appRoot = FileUtil.getAppRootPth(act)

            // 2. 从 XCSLog 获取日志目录并收集文件
            val logDir = XCSLog.getLogDir()
            if (logDir != null && logDir.exists()) {
                // Only top-level files are taken, and subdirectories of the log directory are not
                // descended into, unlike originalData.
                logDir.listFiles()?.filter { it.isFile }?.forEach { file ->
                    filesToZip.add(ZipEntryFile(file, "logs/${file.name}"))
                }
                XCSLog.d("log compress", "XCSLog 目录: ${logDir.absolutePath}, 文件数: ${filesToZip.size}")
            }

            // 3. 添加 logCache.txt
            val logCachePath = "$appRoot${File.separator}logCache.txt"
            val logCacheFile = File(logCachePath)
            XCSLog.d("log compress", "logCache.txt 路径: $logCachePath, 存在: ${logCacheFile.exists()}")
            if (logCacheFile.exists()) {
                filesToZip.add(ZipEntryFile(logCacheFile, "logs/logCache.txt"))
                XCSLog.d("log compress", "已添加 logCache.txt")
            }

            // 4. 添加 gcode.txt
            val gcodePath = "$appRoot${File.separator}task${File.separator}gcode.txt"
            val gcodeFile = File(gcodePath)
            XCSLog.d("log compress", "gcode.txt 路径: $gcodePath, 存在: ${gcodeFile.exists()}")
            if (gcodeFile.exists()) {
                filesToZip.add(ZipEntryFile(gcodeFile, "task/gcode.txt"))
                XCSLog.d("log compress", "已添加 gcode.txt")
            }

            // 5. 添加 originalData 文件夹
            val originalDataPath = "$appRoot${File.separator}task${File.separator}originalData"
            val originalDataDir = File(originalDataPath)
            XCSLog.d("log compress", "originalData 目录路径: ${originalDataDir.absolutePath}, 存在: ${originalDataDir.exists()}")
            if (originalDataDir.exists() && originalDataDir.isDirectory) {
                addFilesRecursively(originalDataDir, filesToZip, "task/originalData")
                XCSLog.d("log compress", "已添加 originalData 目录, 当前文件数: ${filesToZip.size}")
            }

            // With nothing to archive, no empty zip file is created.
            if (filesToZip.isEmpty()) {
                XCSLog.w("log compress", "没有找到需要压缩的文件")
                return null
            }

            XCSLog.d("log compress", "准备压缩 ${filesToZip.size} 个文件")

            // 创建压缩包
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipOut ->
                filesToZip.forEach { entry ->
                    zipOut.putNextEntry(ZipEntry(entry.zipPath))
                    // Each file is streamed straight into the open entry, so memory use does not
                    // grow with file size.
                    BufferedInputStream(FileInputStream(entry.file)).use { input ->
                        input.copyTo(zipOut)
                    }
                    // Entries must be closed before the next putNextEntry, which writes the
                    // headers in order.
                    zipOut.closeEntry()
                }
            }
            return zipFile
        } catch (e: Exception) {
            XCSLog.e("log compress error", "日志压缩失败", e)
            return null
        }
    }
}
