/*
 * Shows a back-camera preview, captures a photo on tap and passes the file path of an upright,
 * square JPEG to the photo-editing destination. Each resume fetches the camera provider, unbinds
 * earlier use cases and binds preview plus capture to the fragment lifecycle, while an orientation
 * listener keeps the capture's target rotation in step with how the device is held. A tap runs an
 * IO coroutine that suspends until the capture callback has rotated, cropped and saved the frame
 * in the cache directory, then navigates. The toolbar's navigation action finishes the activity
 * with a cancelled result.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.await
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.FragmentCameraEditBinding
import com.cyvizo.xcs.util.LanguageUtil
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraEntryFragment : Fragment() {

    lateinit var binding: FragmentCameraEditBinding
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var imageCapture: ImageCapture
    private var takingPhoto = false
    /**
     * Lazy, so it is created on first enable in startCamera, after imageCapture is assigned;
     * callbacks therefore never touch an uninitialized imageCapture.
     */
    private val orientationEventListener by lazy {
        object : OrientationEventListener(requireContext()) {
            override fun onOrientationChanged(orientation: Int) {
                // Maps the device angle to a Surface rotation, e.g. 90 falls in 45..134 giving
                // ROTATION_270, 350 gives ROTATION_0; ORIENTATION_UNKNOWN (-1, device flat) also
                // lands in the else branch.
                val rotation: Int = when (orientation) {
                    in 45..134 -> Surface.ROTATION_270
                    in 135..224 -> Surface.ROTATION_180
                    in 225..314 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }

                imageCapture.targetRotation = rotation
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCameraEditBinding.inflate(inflater, container, false)
        binding.takePhotoTips.text = LanguageUtil.getLanguageString("app_v2_2.recognition_test_array")
        binding.takePhoto.setOnClickListener {
            // takingPhoto blocks a second capture until the current one has navigated or failed.
            if (!takingPhoto)
                startTakePicture()
        }
        binding.toolbar.setNavigationOnClickListener {
            cancel()
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the camera is rebound each time the fragment returns to the
        // foreground.
        setupCamera()
    }

    override fun onStop() {
        super.onStop()
        // Stops rotation updates while hidden; startCamera enables the listener again on the next
        // resume.
        orientationEventListener.disable()
    }

    private fun setupCamera() {
        lifecycleScope.launch {
            startCamera()
        }
    }

    private suspend fun startCamera() {
        cameraProvider = ProcessCameraProvider.getInstance(requireContext()).await()
        val preview = Preview.Builder()
            .build()
            .also {
                it.setSurfaceProvider(binding.cameraPreview.surfaceProvider)
            }
        // 清除之前绑定的UseCase
        cameraProvider.unbindAll()
        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        // A fresh ImageCapture is built on each bind, and the listener writes to whichever
        // instance is current.
        imageCapture = ImageCapture.Builder().build()
        orientationEventListener.enable()
        cameraProvider.bindToLifecycle(
            this,
            cameraSelector,
            preview,
            imageCapture
        )
    }

    private fun startTakePicture() {
        takingPhoto = true
        // Capture and file writing run off the main thread; takingPhoto is only changed on Main.
        lifecycleScope.launch(context = Dispatchers.IO) {
            val fileName = try {
                takePicture()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { takingPhoto = false }
                // On any capture or save failure the fragment stays put and simply allows another
                // tap.
                return@launch
            }
            withContext(Dispatchers.Main) {
                Navigation.findNavController(requireActivity(), R.id.fragment_container)
                    .navigate(CameraEntryFragmentDirections.actionCameraEntryFragmentToPhotoEditFragment(fileName))
                takingPhoto = false
            }
        }
    }

    /**
     * Bridges the capture callback to a coroutine: exactly one of resume or resumeWithException
     * runs per capture.
     */
    private suspend fun takePicture() = suspendCoroutine<String> { cont ->
        val cacheDir = requireActivity().cacheDir
        val outputDir = File(cacheDir.absolutePath, CameraEntryActivity.CROP_IMAGE_DIR)
        outputDir.mkdirs()
        // File named by the current time in milliseconds, e.g. 1700000000000.jpg.
        val photoFile = File(
            outputDir,
            (System.currentTimeMillis()).toString() + ".jpg"
        )
        // Single-use executor for this capture, shut down in whichever callback fires.
        val executor = Executors.newSingleThreadExecutor()
        imageCapture.takePicture(
            executor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    super.onCaptureSuccess(image)
                    executor.shutdown()
                    try {
                        val rotation = image.imageInfo.rotationDegrees
                        val bitmap = image.toBitmap()
                        // 按旋转角度矫正bitmap，并裁剪出中间的正方形区域
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        // Square side is the shorter edge: for a 4000x3000 frame, size is 3000,
                        // the crop starts at x 500, y 0, and the rotation matrix is applied to
                        // that cropped square.
                        val size = bitmap.width.coerceAtMost(bitmap.height)
                        val correctBitmap = Bitmap.createBitmap(
                            bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size, matrix, true
                        )
                        val fos = FileOutputStream(photoFile)
                        fos.use {
                            correctBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                            fos.flush()
                        }
                        // Closing the ImageProxy releases its buffer so later captures can
                        // proceed.
                        image.close()
                        cont.resume(photoFile.absolutePath)
                    } catch (e: Exception) {
                        image.close()
                        cont.resumeWithException(e)
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    super.onError(exception)
                    executor.shutdown()
                    cont.resumeWithException(exception)
                }
            })
    }

    /**
     * Finishes the hosting activity with RESULT_CANCELED and no result data.
     */
    fun cancel(){
        requireActivity().setResult(Activity.RESULT_CANCELED)
        requireActivity().finish()
    }
}
