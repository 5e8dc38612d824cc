package com.cyvizo.xcs.camera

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
import androidx.navigation.Navigation
import com.cyvizo.xcs.R
import com.cyvizo.xcs.databinding.CameraUiContainerBinding
import com.cyvizo.xcs.databinding.FragmentCameraBinding
import com.cyvizo.xcs.fragment.PermissionsFragment
import com.cyvizo.xcs.logging.XCSLog
import java.io.File
import kotlinx.coroutines.launch

/**
 * Shoots the machine bed for the photo correction: the photo goes to the buffer file of
 * CorrectHelper and the correct_photo page takes over. The shutter, or the volume-down key relayed
 * by the activity, takes the photo; the light button switches the torch.
 */
class CameraFragment : Fragment() {

    companion object {
        private const val TAG = "CameraFragment"

        /**
         * Presses of the light button, starting from the value the activity sets; an even count
         * means the torch is on.
         */
        private var lightSwitchNum = 1

        fun setLightSwitchNum(num: Int) {
            lightSwitchNum = num
        }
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
        binding.tvBottomTips.text = CorrectHelper.getCameraBottomTipsRes()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraUiContainerBinding = CameraUiContainerBinding.inflate(layoutInflater, binding.root, true).apply {
            photoViewButton.visibility = View.GONE
            cameraCaptureButton.setOnClickListener { takePhoto() }
            lightSwitchButton.setOnClickListener {
                lightSwitchNum++
                updateTorch()
            }
        }
        LocalBroadcastManager.getInstance(view.context)
            .registerReceiver(volumeDownReceiver, IntentFilter("key_event_action"))
    }

    override fun onResume() {
        super.onResume()
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(CameraFragmentDirections.actionCameraToPermissions())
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
            updateTorch()
        } catch (exc: Exception) {
            XCSLog.e(TAG, "Use case binding failed", exc)
        }
    }

    private fun updateTorch() {
        camera?.cameraControl?.enableTorch(lightSwitchNum % 2 == 0)
    }

    private fun takePhoto() {
        val capture = imageCapture ?: return
        if (takingPhoto) return
        takingPhoto = true
        // A new shot makes any earlier correction result stale.
        CorrectHelper.clearBeforeReTakePhoto()
        val photoFile = File(CorrectHelper.takePictureBufferPath())
        photoFile.parentFile?.mkdirs()
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        capture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(requireContext()),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    XCSLog.i(TAG, "Photo saved: ${photoFile.absolutePath}")
                    if (view == null) return
                    Navigation.findNavController(requireActivity(), R.id.fragment_container)
                        .navigate(CameraFragmentDirections.actionCameraToCorrectPhoto(photoFile.absolutePath))
                }

                override fun onError(exc: ImageCaptureException) {
                    XCSLog.e(TAG, "Photo capture failed: ${exc.message}", exc)
                    takingPhoto = false
                }
            })
    }
}
