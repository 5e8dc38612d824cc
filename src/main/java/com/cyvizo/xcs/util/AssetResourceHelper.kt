/*
 * Copies bundled asset folders into the app's root data directory and resolves paths to the copied
 * files. initializeResources runs the fixed folder list through copyAssetFolder, then passes the
 * same application context to OpenCVHelper for its own copy. getTargetFilePath builds paths under
 * the same root from FileUtil.getAppRootPth. Files already present are never overwritten, so
 * repeated calls only fill in what is missing.
 */
package com.cyvizo.xcs.util

import android.content.Context
import android.content.res.AssetManager
import com.cyvizo.wasm.OpenCVHelper
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 资源文件初始化辅助类
 * 
 * 主要用于将 assets 目录下的资源文件复制到应用数据目录，
 * 并提供资源路径获取功能。
 */
object AssetResourceHelper {

    private const val TAG = "AssetResourceHelper"

    /** 需要复制的 Assets 目录列表 */
    private val assetFolders = listOf(
        ICC_RESOURCE,
        SMART_PAPER_RESOURCE,
        LASER_IMG_OPT
    )
    private const val ICC_RESOURCE = "icc"
    private const val SMART_PAPER_RESOURCE = "smartPaper"
    private const val LASER_IMG_OPT = "laserImgOpt"

    /**
     * 初始化应用所需的所有资源
     * 将 assets 目录下的资源复制到应用数据目录
     */
    fun initializeResources() {
        // This reads XCSContext.applicationContext for each folder, so that context must be set
        // before this runs.
        assetFolders.forEach { folder ->
            copyAssetFolder(XCSContext.applicationContext, folder)
        }
        OpenCVHelper.copyCorrectResource(XCSContext.applicationContext)
    }

    /**
     * 获取目标文件的完整路径
     * 
     * @param context 应用上下文
     * @param filePathName 文件相对路径名
     * @return 文件的完整路径，如果文件不存在返回空字符串
     */
    fun getTargetFilePath(context: Context, filePathName: String): String {
        // For "icc/a.icc" the result is the app root followed by "/icc/a.icc"; callers must treat
        // the empty string as not found.
        val filePath = FileUtil.getAppRootPth(context) + "/" + filePathName
        val file = File(filePath)
        if (file.exists()) {
            return filePath
        }
        XCSLog.d(TAG, "getFilePath not exists: $filePath")
        return ""
    }

    /**
     * 从 Assets 复制资源文件夹到应用数据目录
     * 
     * @param context 应用上下文
     * @param assetFolderName Assets 源文件夹名称
     * @return 目标文件夹路径，无法列出 Assets 目录内容时返回 null
     */
    private fun copyAssetFolder(context: Context, assetFolderName: String): String? {
        val baseDir = FileUtil.getAppRootPth(context)
        val assetManager: AssetManager = context.assets
        // A null listing stops here, before the target directory is created.
        val fileNames = assetManager.list(assetFolderName) ?: return null

        val targetDir = File(baseDir, assetFolderName)
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        for (fileName in fileNames) {
            val targetFile = File(targetDir, fileName)
            // Presence alone decides, so an existing file is kept even if the packaged asset has
            // changed.
            if (targetFile.exists()) {
                XCSLog.d(TAG, "File already exists: $fileName")
            } else {
                // Writing to a ".tmp" sibling and renaming afterwards means the final name only
                // appears once all bytes are written, so an interrupted copy leaves no target file
                // and is retried on the next call.
                val tmpFile = File(targetDir, "$fileName.tmp")
                try {
                    assetManager.open("$assetFolderName/$fileName").use { inputStream ->
                        FileOutputStream(tmpFile).use { outputStream ->
                            val buffer = ByteArray(4096)
                            var read: Int
                            while ((inputStream.read(buffer).also { read = it }) != -1) {
                                outputStream.write(buffer, 0, read)
                            }
                        }
                    }
                    if (!tmpFile.renameTo(targetFile)) {
                        throw IOException("Failed to rename temp file for: $fileName")
                    }
                } catch (e: IOException) {
                    // Deleting the partial temp file leaves no leftovers in the directory; the
                    // error is logged and the loop continues with the next file.
                    tmpFile.delete()
                    XCSLog.e(TAG, "Failed to copy asset file: $fileName", e)
                }
            }
        }
        return targetDir.absolutePath
    }
    
}
