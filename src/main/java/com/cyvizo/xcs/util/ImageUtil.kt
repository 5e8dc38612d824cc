package com.cyvizo.xcs.util

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object ImageUtil {

    /**
     * Writes the bitmap as JPEG to file (its folder is made if missing). A null bitmap writes
     * nothing.
     */
    fun compressBitmapToFile(bitmap: Bitmap?, file: File, quality: Int = 100) {
        if (bitmap == null) return
        file.parentFile?.mkdirs()
        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
            it.flush()
        }
    }

    /**
     * Rotation in degrees recorded in the photo's EXIF orientation, 0 when there is none.
     */
    fun readPictureDegree(path: String): Int {
        return try {
            FileInputStream(path).use { PhotoUtil.getBitmapDegree(it) }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * The bitmap turned clockwise by degree; the same bitmap (or null) when degree is 0 or there is none.
     */
    fun rotateImage(bitmap: Bitmap?, degree: Int): Bitmap? {
        if (bitmap == null || degree == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
