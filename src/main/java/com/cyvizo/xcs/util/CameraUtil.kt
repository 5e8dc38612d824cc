package com.cyvizo.xcs.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.cyvizo.xcs.logging.XCSLog
import java.io.File

class CameraUtil {

    /**
     * Starts the camera app, which saves the picture to a new file in the app's pictures folder;
     * returns that file's content uri (the result arrives at requestCode), or null when no camera
     * app can be started.
     */
    fun openCamera(activity: Activity, requestCode: Int): Uri? {
        val dir = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "camera")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        val uri = FileUriUtil.getUri(activity, file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            activity.startActivityForResult(intent, requestCode)
            uri
        } catch (e: Exception) {
            XCSLog.e("CameraUtil", "openCamera error: $e")
            null
        }
    }
}
