package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.FragmentPhotoEditBinding
import com.cyvizo.xcs.util.ImageUtil
import com.cyvizo.xcs.util.LanguageUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class PhotoEditFragment : Fragment() {
    /**
     * Read lazily on first access, so the arguments must be set before onCreateView runs; a
     * missing value turns into an empty path below.
     */
    private val photoPath by lazy { arguments?.getString("photoPath",null) }
    private lateinit var binding:FragmentPhotoEditBinding


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentPhotoEditBinding.inflate(inflater, container, false)
        binding.tips.text = LanguageUtil.getLanguageString("app_v2_2.crop_not_crop")
        var path = photoPath ?: ""
        // A content URI has no file path for decodeFile or for reading the orientation, so its
        // stream is copied to the cache and that copy's path is used instead.
        if (path.startsWith("content://")) {
            val uri = Uri.parse(path)
            val inputStream = requireActivity().contentResolver.openInputStream(uri)
            path = copyImageToCache(inputStream)

        }
        val op = BitmapFactory.Options()
        // RGB_565 takes two bytes per pixel instead of four and drops alpha; a 4000x3000 photo
        // needs about 24 MB instead of 48 MB.
        op.inPreferredConfig = Bitmap.Config.RGB_565
        val bitmap = BitmapFactory.decodeFile(path, op)
        // The degree is read from the same file the bitmap came from, so the clip view gets the
        // image already rotated upright.
        val degree = ImageUtil.readPictureDegree(path)
        val realBitmap = ImageUtil.rotateImage(bitmap, degree)

        binding.clipView.setBitmapResource(realBitmap)
        binding.cancel.setOnClickListener {
            val navController =
                Navigation.findNavController(requireActivity(), R.id.fragment_container)

            if (!navController.popBackStack()) {
                // 没有上一页了，关闭 Activity
                requireActivity().finish()
            }
        }
        binding.confirm.setOnClickListener {
            binding.clipView.saveBitmap {
                // Runs in the clip view's callback with the cropped bitmap, then hands the saved
                // path back and closes the activity.
                setSaveResult( saveCropImage(it))

            }

        }
        binding.toolbar.setNavigationOnClickListener {
            // Delegates to the cancel button so both exits follow the same pop-or-finish logic.
            binding.cancel.performClick()
        }
        binding.ivVector.setOnClickListener {
            binding.clipView.rotateBitmap()
        }


        return binding.root

    }
    /**
     * Writes the bitmap at JPEG quality 100 into the crop directory under the cache, creating that
     * directory when needed. The file is named by the current millisecond, and the method returns
     * its absolute path.
     */
    private fun saveCropImage(bitmap: Bitmap): String {
        val cacheDir = requireActivity().cacheDir
        val saveDir = File(cacheDir.absolutePath, CameraEntryActivity.CROP_IMAGE_DIR)
        if (!saveDir.exists()) {
            saveDir.mkdirs()
        }
        val file = File(saveDir, System.currentTimeMillis().toString() + ".jpg")
        val fileOutputStream = FileOutputStream(file)
        try {
            fileOutputStream.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                fileOutputStream.flush()
            }
        } catch (e: Exception) {
            // Removes a partly written file before rethrowing, so no truncated JPEG stays in the
            // cache while the caller still sees the error.
            file.delete()
            throw e
        }
        return file.absolutePath
    }


    /**
     * Copies the stream in 1024-byte chunks into a cache file named by the current millisecond and
     * returns its path, or an empty string when the resolver gave no stream.
     */
    private fun copyImageToCache(inputStream: InputStream?): String {
        if (inputStream != null) {
            val cacheDir = requireActivity().cacheDir
            val saveDir = File(cacheDir.absolutePath, CameraEntryActivity.CROP_IMAGE_DIR)
            val cacheFile: File
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }
            cacheFile = File(saveDir, System.currentTimeMillis().toString())
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            cacheFile.createNewFile()
            val out = BufferedOutputStream(cacheFile.outputStream())
            var len: Int
            val buf = ByteArray(1024)
            // Both streams are closed even if a read or write throws, and closing the buffered
            // output flushes it before the path is returned.
            inputStream.use {
                out.use {
                    while (inputStream.read(buf).also { len = it } != -1) {
                        out.write(buf, 0, len)
                    }
                }
            }
            return cacheFile.absolutePath
        } else {
            return ""
        }
    }

    private fun setSaveResult(imagePath: String) {
        val intent = Intent()
        requireActivity().apply {
            // Uses the same "photoPath" key that this fragment reads its input from.
            intent.putExtra("photoPath", imagePath)
            setResult(Activity.RESULT_OK, intent)
            requireActivity().finish()
        }

    }
}
