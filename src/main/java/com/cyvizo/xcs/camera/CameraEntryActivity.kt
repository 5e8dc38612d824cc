/*
 * Opens the camera edit screen for a result, optionally putting a selected image path on the
 * intent under SELECT_IMAGE_KEY. Each onCreate, including recreation, deletes the cropImage folder
 * under the app cache before showing the layout with a black status bar.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.ActivityCameraEditBinding
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.statusbar.StatusBarHelper
import java.io.File
import java.io.IOException

class CameraEntryActivity : AppCompatActivity() {

    companion object {
        val TAG: String = CameraEntryActivity::class.java.simpleName

        const val SELECT_IMAGE_KEY = "SelectImageKey"
        const val CROP_IMAGE_DIR = "cropImage"
        fun start(act: Activity, requestCode: Int, selectImagePath: String? = null) {
            val intent = Intent(act, CameraEntryActivity::class.java)
            // With no path, the extra is left out entirely rather than stored as null.
            if (selectImagePath != null) {
                intent.putExtra(SELECT_IMAGE_KEY, selectImagePath)
            }
            act.startActivityForResult(intent, requestCode)
        }
    }

    private val binding: ActivityCameraEditBinding by lazy {
        ActivityCameraEditBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before the layout is set, so crop files from an earlier session are gone
        // before the screen appears.
        clearPhotoCache()
        setContentView(binding.root)
        StatusBarHelper.setStatusBar(this, getColor(R.color.black), false)
    }

    /**
     * 清理相册缓存
     */
    private fun clearPhotoCache() {
        val cropImageFolder = File(cacheDir.absolutePath, CROP_IMAGE_DIR)
        if (cropImageFolder.exists()) {
            try {
                // The result is false when some entry could not be removed; it is only logged, so
                // startup continues either way.
                val result = cropImageFolder.deleteRecursively()
                XCSLog.i(TAG, "clearPhotoCache result: $result")
            } catch (e: IOException) {
                XCSLog.e(TAG,"clearPhotoCache error", e)
            }
        }
    }
}
