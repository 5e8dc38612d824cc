/*
 * Shows a CameraX preview inside an inflated layout and takes photos after a countdown, then
 * shrinks them and reports each saved file path through a callback. Binding starts once the view
 * finder is posted: bindCameraUseCases puts a preview onto the TextureView and sets up an
 * ImageCapture use case, and updateCameraUi rotates and squeezes the preview and arms the
 * lens-switch button. captureImage stores a callback under a fresh key and starts the countdown;
 * when it ends, onCaptureTriggered saves and compresses the photo and answers that key once. clear
 * answers all pending keys with an empty path, and dispose deletes the saved photos, unbinds the
 * camera and makes later callbacks return early.
 */
package com.cyvizo.mbservice.cognitive

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.cyvizo.xcs.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@SuppressLint("ViewConstructor")
class CameraView(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet) {

    private var view_finder: TextureView
    private var camera_switch_button: ImageButton
    private var count_down_timer: CountDownView
    private val imageFolderName = "TempImages"
    /**
     * Set by dispose; the countdown and camera-provider callbacks check it and do nothing once it
     * is true.
     */
    private var isDisposed = false
    /**
     * Counter that gives each captureImage call its own key, so overlapping captures do not
     * overwrite each other's callbacks.
     */
    private var index = 0
    /**
     * Pending callbacks by key; a key is removed once answered, so each callback fires at most
     * once.
     */
    private val mOnImageCapturedMap = hashMapOf<String, OnImageCaptured>()

    private var lensFacing = CameraSelector.LENS_FACING_FRONT

    private var cameraProvider: ProcessCameraProvider? = null

    private lateinit var bindImageCapture: ImageCapture

    /**
     * Blocks a second tap on the switch button while the camera is unbound and waiting to be bound
     * again.
     */
    private var isSwitchingCamera = false

    init {
        FrameLayout.inflate(context, R.layout.camera_view, this)

        view_finder = findViewById(R.id.view_finder)
        camera_switch_button = findViewById(R.id.camera_switch_button)
        count_down_timer = findViewById(R.id.count_down_timer)

        // Posting defers binding until the view is attached, when view_finder.display, whose
        // rotation is read during binding, is set.
        view_finder.post {
            bindCameraUseCases()
        }

        view_finder.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateCameraUi()
        }

        // With fewer than two cameras the front lens is not assumed, and switching is hidden.
        if (getCameraCount() < 2) {
            lensFacing = CameraSelector.LENS_FACING_BACK
            camera_switch_button.visibility = GONE
        }
    }

    @SuppressLint("SdCardPath")
    fun captureImage(shutterDelay: Int, onImageCaptured: OnImageCaptured) {
        val key = index.toString()
        index++

        mOnImageCapturedMap.put(key, onImageCaptured)

        // The switch button stays hidden during the countdown and capture; restoreCameraStatus
        // shows it again afterwards.
        camera_switch_button.visibility = GONE
        count_down_timer.start(key, shutterDelay, object : OnCountDownFinishListener {
            override fun onCountDownFinished(key: String) {
                // If clear has already answered and removed this key, the countdown ending
                // triggers no capture.
                if (isDisposed || !mOnImageCapturedMap.containsKey(key)) return
                onCaptureTriggered(mOnImageCapturedMap[key], key)
            }
        })
    }

    private fun bindCameraUseCases() {
        /** Preview use case */
        // A 480x640 target resolution gives the 3:4 ratio; CameraX takes only one of the two.
        val previewConfigBuilder = Preview.Builder().apply {
            setTargetResolution(Size(480, 640))
        }

        val previewUseCase = previewConfigBuilder.build()
        previewUseCase.setSurfaceProvider { request ->
            // To update the SurfaceTexture, we have to remove it and then re-add it
            val parent = view_finder.parent as ViewGroup
            parent.removeView(view_finder)
            // Adding it back at index 0 keeps the preview beneath the other child views, such as
            // the switch button and countdown.
            parent.addView(view_finder, 0)

            val surfaceTexture = SurfaceTexture(false)
            surfaceTexture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
            view_finder.surfaceTexture = surfaceTexture
            updateCameraUi()
            val surface = Surface(surfaceTexture)
            // The surface is released only after CameraX reports it has finished using it.
            request.provideSurface(surface, ContextCompat.getMainExecutor(context)) { surface.release() }
        }
        /** Image capture use case; CameraX has no 1:1 target ratio, so the default one is used */
        val imageCaptureConfigBuilder = ImageCapture.Builder().apply {
            setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            setTargetRotation(view_finder.display.rotation)
        }

        val imageCaptureUseCase = imageCaptureConfigBuilder.build()

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            // The window may have closed while the provider was starting.
            if (isDisposed) return@addListener
            cameraProvider = cameraProviderFuture.get()
            // The context must be a LifecycleOwner, or this cast throws.
            cameraProvider!!.bindToLifecycle(context as LifecycleOwner,
                CameraSelector.Builder().requireLensFacing(lensFacing).build(), previewUseCase, imageCaptureUseCase)
        }, ContextCompat.getMainExecutor(context))
        // Set right away rather than in the listener, so after a lens switch onCaptureTriggered
        // uses the newly built use case.
        bindImageCapture = imageCaptureUseCase
    }

    private fun updateCameraUi() {
        val matrix = Matrix()

        val centerX = view_finder.width / 2f
        val centerY = view_finder.height / 2f

        val rotationDegrees = when (view_finder.display.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> return
        }

        // Rotating by the negative display rotation around the centre undoes the turn; for
        // example, at ROTATION_90 the preview turns by -90 degrees.
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)
        // Squeezes the height to three quarters, matching the 3:4 preview shape to the view.
        matrix.postScale(1f, .75f)
        view_finder.setTransform(matrix)

        // Each layout change sets this listener again, replacing the one before.
        camera_switch_button.setOnClickListener {

            if (cameraProvider == null || isSwitchingCamera) return@setOnClickListener
            isSwitchingCamera = true
            lensFacing = if (CameraSelector.LENS_FACING_FRONT == lensFacing) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            try {
                // A missing lens throws here, so the catch block below flips lensFacing back.
                if (!cameraProvider!!.hasCamera(CameraSelector.Builder().requireLensFacing(lensFacing).build())) throw IllegalArgumentException("No camera facing $lensFacing")
                cameraProvider!!.unbindAll()
                // Binding again is delayed by 500 ms after unbindAll, and the guard flag is
                // cleared only once binding has been started again.
                Handler().postDelayed({
                    bindCameraUseCases()
                    isSwitchingCamera = false
                }, 500)
            } catch (exc: Exception) {
                Log.e("CognitiveView", "EXC: $exc")
                lensFacing = if (CameraSelector.LENS_FACING_FRONT == lensFacing) {
                    CameraSelector.LENS_FACING_BACK
                } else {
                    CameraSelector.LENS_FACING_FRONT
                }
                isSwitchingCamera = false
            }
        }
    }

    private fun getCameraCount(): Int {
        return (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).cameraIdList.size
    }

    @SuppressLint("SdCardPath")
    private fun onCaptureTriggered(onImageCaptured: OnImageCaptured?, key: String) {
        // Photos go to a TempImages folder under the app's first external media directory; dispose
        // empties this folder.
        val rootPath = context.externalMediaDirs.first().toString()
        val directory = File("$rootPath/$imageFolderName/")
        if (!directory.exists() || !directory.isDirectory) {
            directory.mkdir()
        }
        val photoFile = File(directory, "${System.currentTimeMillis()}.jpg")

        val metadata = ImageCapture.Metadata().apply {
            // Front-camera photos are flagged as mirrored horizontally.
            isReversedHorizontal = (lensFacing == CameraSelector.LENS_FACING_FRONT)
        }

        bindImageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exception: ImageCaptureException) {
                    val msg = "Photo capture failed: ${exception.message}"
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    Log.e("CameraXApp", msg)
                    exception.cause?.printStackTrace()
                    // The containsKey check skips the callback if clear has already answered it
                    // with an empty path.
                    if (mOnImageCapturedMap.containsKey(key)) onImageCaptured?.onImageCaptured("")
                    mOnImageCapturedMap.remove(key)
                    restoreCameraStatus()
                }

                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // compressFile overwrites photoFile itself and returns that same file, or null
                    // on any failure.
                    val compressedFile = compressFile(photoFile)
                    if (compressedFile == null || !compressedFile.exists()) {
                        Log.e("CognitiveView", "Image compress failed.")
                        // A failed compression is reported like a failed capture, with an empty
                        // path.
                        if (mOnImageCapturedMap.containsKey(key)) onImageCaptured?.onImageCaptured("")
                        mOnImageCapturedMap.remove(key)
                        restoreCameraStatus()
                        return
                    }

                    val msg = "Photo capture succeeded: ${compressedFile.absolutePath}"
                    Log.d("CameraXApp", msg)
                    if (mOnImageCapturedMap.containsKey(key)) onImageCaptured?.onImageCaptured(photoFile.absolutePath)
                    mOnImageCapturedMap.remove(key)
                    restoreCameraStatus()
                }
            }
        )
    }

    private fun restoreCameraStatus() {
        // The button comes back only when a switch is possible.
        if (getCameraCount() > 1) {
            camera_switch_button.visibility = VISIBLE
        }
    }

    fun dispose() {
        val rootPath = context.externalMediaDirs.first().absolutePath
        val directory = File("$rootPath/$imageFolderName/")
        if (directory.isDirectory) {
            // Each file is deleted and then rescanned, so the media store drops its entry.
            directory.list()?.forEach {
                val file = File(directory, it)
                file.delete()
                rescanMediaFile(context, file)
            }
        }
        cameraProvider?.unbindAll()
        // Set last, so pending countdowns and provider listeners do nothing after this point.
        isDisposed = true
    }

    private fun rescanMediaFile(context: Context, file: File) {
        // Scans the external storage root and then the deleted file's path; neither scan waits for
        // a result.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(Environment.getExternalStorageDirectory().toString()), null, null
        )
        MediaScannerConnection.scanFile(context, arrayOf<String>(file.absolutePath), null) { path, uri -> }
    }

    fun clear() {
        // Each pending caller gets an empty path; emptying the map then stops any running
        // countdown from capturing for these keys.
        mOnImageCapturedMap.forEach {
            it.value.onImageCaptured("")
        }
        mOnImageCapturedMap.clear()
    }

    /**
     * Decodes the image at a power-of-two sample size and writes it back over the same file as
     * quality-50 JPEG; any exception yields null.
     */
    fun compressFile(bitmapFile: File): File? {
        try {
            val minSidePx = 75
            val options = BitmapFactory.Options()
            // The first pass reads only the image bounds, without decoding pixels.
            options.inJustDecodeBounds = true
            options.inSampleSize = 6
            var inputStream = FileInputStream(bitmapFile)
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            var scale = 1
            // Keeps doubling while half of each side at the current scale is at least 75 px. For
            // example, with bounds of 1200x1600 the scale goes 2, 4, 8, 16 and stops there,
            // because 1200/16/2 = 37 is below 75; that decodes to about 75x100.
            while (options.outWidth / scale / 2 >= minSidePx &&
                options.outHeight / scale / 2 >= minSidePx
            ) {
                scale *= 2
            }
            val optionsNew = BitmapFactory.Options()
            optionsNew.inSampleSize = scale
            inputStream = FileInputStream(bitmapFile)
            val selectedBitmap = BitmapFactory.decodeStream(inputStream, null, optionsNew)
            inputStream.close()
            bitmapFile.createNewFile()
            val fileOutputStream = FileOutputStream(bitmapFile)
            // A null decode throws here, and the catch then leads to a null return.
            selectedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream)
            fileOutputStream.close()
            return bitmapFile
        } catch (e: Exception) {
        }
        return null
    }
}
