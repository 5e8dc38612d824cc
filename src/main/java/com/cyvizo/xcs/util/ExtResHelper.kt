/*
 * Installs bundled main content, extensions, language files, original data and screen images into
 * the app root directory, copying each set once per app version. Each copy method checks a
 * SharedPreferences marker through hasCopyRes, clears the old directory and copies via
 * AssetsManager. Only after a successful copy does it record the version with saveCopyRes, so a
 * failed copy is tried again on the next call. checkNewExts separately moves staged extension
 * folders from exts/temp into exts.
 */
package com.cyvizo.xcs.util

import android.content.Context
import com.cyvizo.xcs.assets.AssetFile
import com.cyvizo.xcs.assets.AssetsManager
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

object ExtResHelper {

    fun getAppMainPath(context: Context): String {
        return FileUtil.getAppRootPth(context) + "/main"
    }

    fun copyAppMain(context: Context, assetPath: String) {
        val appRootPth = FileUtil.getAppRootPth(context)
        val appRootDir = File(appRootPth)
        try {
            val mainDir = File(getAppMainPath(context))
            // The copy is skipped only when the stored marker matches the current version and the
            // directory exists; debug builds always copy again.
            if (hasCopyRes(context, "main_copy_version") && mainDir.exists() && !XCSContext.isDebug) {
                println("copyAppMain->主工程已经存在")
                return
            }
            if (mainDir.exists()) {
                // Clearing the old tree first stops files that were dropped from the new assets
                // from lingering.
                deleteRecursive(mainDir)
            }

            val assetResource = AssetFile(assetPath)
            if (AssetsManager.copyAsset(context, assetResource, appRootDir)) {
                saveCopyRes(context, "main_copy_version")
                println("copyAppMain->主工程已经替换")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception deletes the whole app root, including content placed there by the
            // other copy methods.
            deleteRecursive(appRootDir)
        }
    }

    fun copyAppExts(context: Context, assetPath: String) {
        val appRootPth = FileUtil.getAppRootPth(context)
        val extsDir = appRootPth+"/exts"
        val exts = File(extsDir)
        if (hasCopyRes(context, "ext_copy_version") && exts.exists() && !XCSContext.isDebug) {
            println("扩展已经存在")
            return
        }
        try {
            // Unlike in copyAppMain, exts is removed unconditionally here, and removed again on a
            // false result so that no half-copied extensions remain.
            deleteRecursive(exts)
            if (AssetsManager.copyAsset(context, AssetFile(assetPath), File(appRootPth))) {
                saveCopyRes(context, "ext_copy_version")
            }else {
                deleteRecursive(exts)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deleteRecursive(exts)
        }
    }

    fun checkNewExts(context: Context){
        val appRootPth = FileUtil.getAppRootPth(context)

        val extsDir = appRootPth+"/exts"

        val tempDir = "$extsDir/temp"
        val tempDirFile = File(tempDir)
        if(!tempDirFile.exists()){
            return
        }
        // Each staged folder fully replaces the exts folder of the same name.
        tempDirFile.listFiles().forEach { tempCopyDir ->
            val targetFile = "$extsDir/${tempCopyDir.name}"
            deleteRecursive(File(targetFile))
            // A failed copy keeps exts/temp, so the next start copies it again.
            if (runCatching { FileHelper.copyDir(tempCopyDir.absolutePath, targetFile) }.isFailure) return
        }
        deleteRecursive(tempDirFile)
    }

    fun copyAppLang(context: Context, assetPath: String) {
        val appRootPth = FileUtil.getAppRootPth(context)
        val appRootDir = File(appRootPth)
        try {
            val l10nDir = File(appRootPth + "/l10n")
            // Unlike main and exts there is no debug override: a matching marker plus an existing
            // l10n directory always skips the copy.
            if (hasCopyRes(context, "lang_copy_version") && l10nDir.exists()) {
                return
            }
            if (l10nDir.exists()) {
                deleteRecursive(l10nDir)
            }

            val assetResource = AssetFile(assetPath)
            if (AssetsManager.copyAsset(context, assetResource, appRootDir)) {
                saveCopyRes(context, "lang_copy_version")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deleteRecursive(appRootDir)
        }
    }

    fun copyOriginData(context: Context, assetPath: String) {
        val appRootPth = FileUtil.getAppRootPth(context)
        val appRootDir = File(appRootPth)
        try {
            val originDir = File(appRootPth + "/originalData")
            // Same pattern as copyAppLang, keyed on original_data_copy_version and the
            // originalData directory.
            if (hasCopyRes(context, "original_data_copy_version") && originDir.exists()) {
                return
            }
            if (originDir.exists()) {
                deleteRecursive(originDir)
            }

            val assetResource = AssetFile(assetPath)
            if (AssetsManager.copyAsset(context, assetResource, appRootDir)) {
                saveCopyRes(context, "original_data_copy_version")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deleteRecursive(appRootDir)
        }
    }

    fun copyDefaultScreensImg(context: Context){
        val appRootPth = FileUtil.getAppRootPth(context)
        try {
            val adPadFile = File(appRootPth + "/ad-pad-landing.jpeg")
            val phoneFile = File(appRootPth + "/pad-landing.jpeg")

            // If either image is missing, both are copied again; the two results only decide
            // whether the log line is printed.
            if (!adPadFile.exists() || !phoneFile.exists()) {
                val adPadResult =
                    AssetsManager.copyAssetFile(context, "ad-pad-landing.jpeg", adPadFile)
                val phoneResult = AssetsManager.copyAssetFile(context, "pad-landing.jpeg", phoneFile)
                if (adPadResult && phoneResult) {
                    println("屏保图片已复制")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun hasCopyRes(mContext: Context, key: String): Boolean {
        val copyVersionId = SPUtil.getInstance(mContext).getString(key, "")
        // The marker has the form versionName_versionCode, e.g. "2.1.0_210". It always contains
        // "_", so the empty default never matches and the first run always copies.
        return copyVersionId == getVersionId(mContext)
    }

    private fun saveCopyRes(mContext: Context, key: String) {
        SPUtil.getInstance(mContext).save(key, getVersionId(mContext))
    }

    private fun getVersionId(mContext: Context): String {
        return AppInfoUtil.getVersionName(mContext) + "_" + AppInfoUtil.getVersionCode(mContext)
    }

    private fun deleteRecursive(fileOrDirectory: File) {
        // Children are deleted before their parent because File.delete only removes empty
        // directories.
        if (fileOrDirectory.isDirectory()) for (child in fileOrDirectory.listFiles()) deleteRecursive(
            child
        )

        fileOrDirectory.delete()
    }

    private fun checkDirExist(dir: String) {
        val file = File(dir)
        if (!file.exists()) {
            file.mkdirs()
        }
    }
}
