package com.cyvizo.xcs.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cyvizo.xcs.logging.XCSLog
import java.io.File

/**
 * The CameraX part of the shooting pages (CameraFragment, TakePictureFragment): the back camera
 * previewed on the page's view finder, one still capture at a time, and the volume-down key relayed
 * by the activity pressing the shutter.
 */
class CameraShooter(private val fragment: Fragment, private val tag: String) {

    var camera: Camera? = null
        private set
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var takingPhoto = false
    private var shutter: View? = null

    private val volumeDownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra("key_event_extra", KeyEvent.KEYCODE_UNKNOWN) == KeyEvent.KEYCODE_VOLUME_DOWN) {
                shutter?.performClick()
            }
        }
    }

    /** In onViewCreated: the volume-down key presses this shutter button. */
    fun attach(shutterButton: View) {
        shutter = shutterButton
        LocalBroadcastManager.getInstance(shutterButton.context)
            .registerReceiver(volumeDownReceiver, IntentFilter("key_event_action"))
    }

    /** In onDestroyView. */
    fun detach() {
        LocalBroadcastManager.getInstance(fragment.requireContext()).unregisterReceiver(volumeDownReceiver)
        shutter = null
    }

    /** Binds preview and capture to the page's view lifecycle; the camera, or null when CameraX could not start or bind. */
    suspend fun bind(viewFinder: PreviewView): Camera? {
        takingPhoto = false
        try {
            // CameraX itself may fail to start (no camera, no camera2 implementation configured)
            val provider = ProcessCameraProvider.getInstance(fragment.requireContext()).await()
            cameraProvider = provider
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(viewFinder.surfaceProvider)
            }
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .build()
            provider.unbindAll()
            camera = provider.bindToLifecycle(
                fragment.viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture
            )
        } catch (exc: Exception) {
            XCSLog.e(tag, "Use case binding failed", exc)
            camera = null
        }
        return camera
    }

    /** In onPause. */
    fun unbind() {
        cameraProvider?.unbindAll()
    }

    /**
     * Takes one photo into the file photoFile() gives (asked only when a shot starts); onSaved runs
     * on the main thread while the page still has its view.
     */
    fun takePhoto(photoFile: () -> File, onSaved: (File) -> Unit) {
        val capture = imageCapture ?: return
        if (takingPhoto) return
        takingPhoto = true
        val file = photoFile()
        val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
        capture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(fragment.requireContext()),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    if (fragment.view == null) return
                    onSaved(file)
                }

                override fun onError(exc: ImageCaptureException) {
                    XCSLog.e(tag, "Photo capture failed: ${exc.message}", exc)
                    takingPhoto = false
                }
            })
    }
}
