package com.cyvizo.xcs.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Picking pictures and preparing them: cache files, EXIF rotation.
 */
object PhotoUtil {

    /** Picks one picture from the gallery; the result arrives at requestCode. */
    fun startAlbum(activity: Activity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activity.startActivityForResult(intent, requestCode)
    }

    /** Picks any openable file; the result arrives at requestCode. */
    fun startFileSelected(activity: Activity, requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * A new file name with the picture's extension: from the path, or from the content type of a
     * content uri; jpg when neither tells.
     */
    fun extSuffix(path: String, context: Context): String {
        var ext = suffixOf(path)
        if (ext.isEmpty() && !path.startsWith("/")) {
            val type = context.contentResolver.getType(Uri.parse(path))
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: ""
        }
        if (ext.isEmpty()) {
            ext = "jpg"
        }
        return "img_${System.currentTimeMillis()}.$ext"
    }

    /** fileName in the app's image cache folder (created when missing). */
    fun getImageCacheFile(context: Context, fileName: String): File {
        val dir = File(context.externalCacheDir ?: context.cacheDir, "image_cache")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, fileName)
    }

    /** Rotation in degrees the EXIF data of the picture at path (or content uri) asks for. */
    fun getBitmapDegree(context: Context, uri: Uri, path: String): Int {
        return try {
            val input = if (path.startsWith("/")) FileInputStream(path) else context.contentResolver.openInputStream(uri)
            input?.use { getBitmapDegree(it) } ?: 0
        } catch (e: Exception) {
            0
        }
    }

    fun getBitmapDegree(inputStream: InputStream): Int {
        return try {
            when (ExifInterface(inputStream).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Writes the picture at path turned by degree to a new cache file; returns its path (path
     * itself when the picture can't be read).
     */
    fun correctImage(context: Context, degree: Int, path: String): String {
        val bitmap = BitmapFactory.decodeFile(path) ?: return path
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val ext = suffixOf(path).ifEmpty { "jpg" }
        val target = getImageCacheFile(context, "correct_${System.currentTimeMillis()}.$ext")
        FileOutputStream(target).use {
            rotated.compress(
                if (ext.equals("png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                100,
                it
            )
        }
        if (rotated != bitmap) {
            rotated.recycle()
        }
        bitmap.recycle()
        return target.path
    }

    private fun suffixOf(path: String): String {
        val name = path.substringAfterLast('/').substringBefore('?')
        return if (name.contains('.')) name.substringAfterLast('.') else ""
    }
}
