/*
 * Copies a file that another app shares with, or opens in, this activity into an app folder, then
 * opens NewMainActivity with the copy's path. copyFile picks the URI: content URIs go straight to
 * openContentShare, and file URIs go to openFileShare after a storage permission grant. Both pass
 * a name, type and stream to checkFileType, which picks the fonts or pictures folder for
 * startCopy. Rejected or failed input ends in openXcsFile with an empty path, which also finishes
 * this activity.
 */
package com.cyvizo.xcs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.cyvizo.xcs.util.FilePathUtil
import com.cyvizo.xcs.util.FileTypeUtil
import com.cyvizo.xcs.util.FileUriUtil
import com.cyvizo.xcs.util.XcsPermissionUtil
import com.cyvizo.xlink.core.util.FileUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URLDecoder

class ShareFileActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_file)
        try {
            copyFile()
        } catch (e: Exception) {
            e.printStackTrace()
            openXcsFile("")
        }
    }

    private fun openXcsFile(xcsFilePath: String) {
        val intent = Intent(this, NewMainActivity::class.java)
        intent.putExtra("path", xcsFilePath)
        startActivity(intent)
        finish()
    }

    private fun copyFile() {
        val uri: Uri?
        if (Intent.ACTION_SEND == intent.action) {
            // ACTION_SEND carries the file in EXTRA_STREAM, while other actions such as a view
            // intent carry it as the intent data.
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        } else {
            uri = intent.data
        }
        if (uri != null && uri.toString().startsWith("content://")) {//权限保护的文件
            openContentShare(uri)
            return
        }

        if (uri != null && uri.toString().startsWith("file://")) {
            // File URIs are read straight from storage, so the copy waits for the permission
            // callback, and a refusal shows the unsupported message.
            XcsPermissionUtil.grantStoragePermission(this) {
                if (it) {
                    openFileShare(uri)
                } else {
                    notSupport()
                }
            }
            return
        }

        notSupport()
    }

    private fun openContentShare(uri: Uri) {
        try {
            // A null name from FileUriUtil makes !! throw, and the catch below turns that into
            // opening the main screen without a file.
            var fileName: String = FileUriUtil.getFileRealNameFromUri(this, uri)!!
            val fileType = FileUtil.getFileType(fileName)

            val inputStream = contentResolver.openInputStream(uri)

            checkFileType(fileType, fileName, inputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            openXcsFile("")
        }
    }

    private fun openFileShare(uri: Uri) {
        val decodePath = URLDecoder.decode(uri.toString(), "UTF-8")
        val realFilePath = decodePath.replace("file://", "")
        val file = File(realFilePath)
        if (!file.exists()) {
            openXcsFile("")
            return
        }
        val fileName = file.name

        val fileType = FileUtil.getFileType(fileName)

        val inputStream = FileInputStream(realFilePath)

        checkFileType(fileType, fileName, inputStream)

    }

    private fun checkFileType(
        fileType: String,
        fileName: String,
        inputStream: InputStream?
    ) {
        // Fonts are added beside earlier fonts, while any other type first has the pictures folder
        // emptied.
        if (FileTypeUtil.isFontType(fileType)) {
            startCopy(inputStream, fileName, FilePathUtil.getAppFontsFilePath(), false)
        } else {
            startCopy(inputStream, fileName, FilePathUtil.getAppPicFilePath(), true)
        }
    }

    private fun startCopy(
        inputStream: InputStream?,
        fileName: String?,
        toFolderPath: String,
        needClearHistoryFile: Boolean
    ) {
        var outputStream: FileOutputStream? = null
        try {
            val dir = File(toFolderPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }

            if (needClearHistoryFile) {
                dir.listFiles()?.forEach {
                    it.delete()
                }
            }

            // For example, a%20b+c.png becomes a-20b-c.png.
            var safeFilename = fileName.toString().replace("%", "-").replace("+","-")

            val newFile = File(toFolderPath, safeFilename)
            // Rejects names such as ../x.png whose canonical path leaves the target folder, and
            // the check runs before the output file is opened.
            if (!isInsideFolder(dir, newFile)) {
                openXcsFile("")
                return
            }
            outputStream = FileOutputStream(newFile)
            val buffer = ByteArray(1024)
            var len: Int = -1
            // A null stream makes !! throw, which lands in the catch; otherwise bytes are copied
            // in 1024-byte chunks until read returns -1.
            while (inputStream!!.read(buffer).also {
                    len = it
                } != -1) {
                outputStream.write(buffer, 0, len)
            }

            openXcsFile(newFile.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
            openXcsFile("")
        } finally {
            inputStream?.close()
            outputStream?.flush()
            outputStream?.close()
        }
    }

    private fun isInsideFolder(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath
        // The trailing separator keeps a sibling folder from passing: with basePath /data/pics/, a
        // file that resolves to /data/pics2/a fails the prefix test.
        val basePath = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    private fun notSupport() {
        Toast.makeText(this, getString(R.string.not_support), Toast.LENGTH_SHORT).show()
        openXcsFile("")
    }
}
