package com.cyvizo.xcs.second_calibrate.take_picture.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.databinding.CameraUiContainerBinding
import com.cyvizo.xcs.databinding.FragmentCameraBinding
import com.cyvizo.xcs.fragment.PermissionsFragment
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import kotlinx.coroutines.launch

/**
 * Shoots the calibration board for the second calibration by photo; the photo viewer then runs
 * the calibration. The zoom ratio in use is kept in currentFocalLength for the reply.
 */
class TakePictureFragment : Fragment() {

    companion object {
        private const val TAG = "TakePictureFragment"

        /**
         * Zoom ratio of the camera when the photo was taken, 1 by default.
         */
        var currentFocalLength = 1f
    }

    private var _binding: FragmentCameraBinding? = null
    private val binding get() = _binding!!
    private var cameraUiContainerBinding: CameraUiContainerBinding? = null

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var takingPhoto = false

    private val volumeDownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra("key_event_extra", KeyEvent.KEYCODE_UNKNOWN) == KeyEvent.KEYCODE_VOLUME_DOWN) {
                cameraUiContainerBinding?.cameraCaptureButton?.performClick()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCameraBinding.inflate(inflater, container, false)
        binding.tvBottomTips.text = LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate")
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraUiContainerBinding = CameraUiContainerBinding.inflate(layoutInflater, binding.root, true).apply {
            photoViewButton.setOnClickListener {
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
            }
            lightSwitchButton.visibility = View.GONE
            cameraCaptureButton.setOnClickListener { takePhoto() }
        }
        LocalBroadcastManager.getInstance(view.context)
            .registerReceiver(volumeDownReceiver, IntentFilter("key_event_action"))
    }

    override fun onResume() {
        super.onResume()
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            findNavController().navigate(TakePictureFragmentDirections.actionCameraToPermissions())
            return
        }
        takingPhoto = false
        viewLifecycleOwner.lifecycleScope.launch {
            bindCameraUseCases()
        }
    }

    override fun onPause() {
        super.onPause()
        cameraProvider?.unbindAll()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(volumeDownReceiver)
        cameraUiContainerBinding = null
        _binding = null
        super.onDestroyView()
    }

    private suspend fun bindCameraUseCases() {
        val provider = ProcessCameraProvider.getInstance(requireContext()).await()
        cameraProvider = provider
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(binding.viewFinder.surfaceProvider)
        }
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
        try {
            provider.unbindAll()
            camera = provider.bindToLifecycle(
                viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture
            )
            camera?.cameraInfo?.zoomState?.observe(viewLifecycleOwner) {
                currentFocalLength = it.zoomRatio
            }
        } catch (exc: Exception) {
            XCSLog.e(TAG, "Use case binding failed", exc)
        }
    }

    private fun takePhoto() {
        val capture = imageCapture ?: return
        if (takingPhoto) return
        takingPhoto = true
        val dir = File(File(FileUtil.getAppRootPth(activity), "second_calibrate"), "photo")
        dir.mkdirs()
        val photoFile = File(dir, "correct_photo001.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        capture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(requireContext()),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    if (view == null) return
                    findNavController().navigate(
                        TakePictureFragmentDirections.actionTakePictureToPhotoViewer(photoFile.absolutePath)
                    )
                }

                override fun onError(exc: ImageCaptureException) {
                    XCSLog.e(TAG, "Photo capture failed: ${exc.message}", exc)
                    takingPhoto = false
                }
            })
    }
}
