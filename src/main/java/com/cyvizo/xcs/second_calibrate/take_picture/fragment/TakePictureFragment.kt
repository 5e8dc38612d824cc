/*
 * Shows a camera preview with a control overlay and binds a CameraShooter to the viewfinder while
 * the fragment is resumed, unbinding it on pause. The capture button saves the photo to a fixed
 * file under the app root and navigates to the photo viewer with that file's path. The
 * photoViewButton instead cancels and finishes the hosting activity. While bound, zoom changes
 * overwrite the shared currentZoomRatio, so readers get the last value seen. Without camera
 * permission, resume opens the permissions screen instead of binding.
 */
package com.cyvizo.xcs.second_calibrate.take_picture.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.cyvizo.xcs.camera.CameraShooter
import com.cyvizo.xcs.databinding.CameraUiContainerBinding
import com.cyvizo.xcs.databinding.FragmentCameraBinding
import com.cyvizo.xcs.fragment.PermissionsFragment
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import kotlinx.coroutines.launch

/**
 * Shoots the calibration board for the second calibration by photo; the photo viewer then runs
 * the calibration. The zoom ratio in use is kept in currentZoomRatio for the reply.
 */
class TakePictureFragment : Fragment() {

    /**
     * currentZoomRatio sits in the companion, so every instance shares it and it outlives the
     * fragment's view; it keeps whatever was last written.
     */
    companion object {
        private const val TAG = "TakePictureFragment"

        /**
         * Zoom ratio of the camera when the photo was taken, 1 by default.
         */
        var currentZoomRatio = 1f
    }

    private var _binding: FragmentCameraBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException from !!.
     */
    private val binding get() = _binding!!
    private var cameraUiContainerBinding: CameraUiContainerBinding? = null

    /**
     * Created together with the fragment, before any view exists; attach, bind, unbind and detach
     * below tie it to the view lifecycle.
     */
    private val shooter = CameraShooter(this, TAG)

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
        // attachToParent is true, so the overlay is added on top of the root layout, and the
        // returned binding is kept for the listeners and the shooter.
        cameraUiContainerBinding = CameraUiContainerBinding.inflate(layoutInflater, binding.root, true).apply {
            photoViewButton.setOnClickListener {
                // Reports RESULT_CANCELED to the activity's caller and closes it, without a photo.
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
            }
            lightSwitchButton.visibility = View.GONE
            cameraCaptureButton.setOnClickListener { takePhoto() }
        }
        shooter.attach(cameraUiContainerBinding!!.cameraCaptureButton)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume because permission can change while the fragment is away; the
        // return skips binding the camera.
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            findNavController().navigate(TakePictureFragmentDirections.actionCameraToPermissions())
            return
        }
        // The coroutine belongs to the view lifecycle, so it is cancelled with the view. If bind
        // yields null, the safe calls skip observing and currentZoomRatio keeps its earlier value.
        viewLifecycleOwner.lifecycleScope.launch {
            shooter.bind(binding.viewFinder)?.cameraInfo?.zoomState?.observe(viewLifecycleOwner) {
                currentZoomRatio = it.zoomRatio
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The camera is released on each pause and bound again by the next onResume.
        shooter.unbind()
    }

    override fun onDestroyView() {
        // The shooter is detached before the bindings it was given are cleared.
        shooter.detach()
        cameraUiContainerBinding = null
        _binding = null
        super.onDestroyView()
    }

    private fun takePhoto() {
        // The first lambda supplies the output file; the second receives the saved file and passes
        // its absolute path to the photo viewer.
        shooter.takePhoto({
            // The path is fixed, so each shot replaces correct_photo001.jpg in
            // second_calibrate/photo under the app root; mkdirs creates the folders on first use
            // and leaves existing ones alone.
            val dir = File(File(FileUtil.getAppRootPth(activity), "second_calibrate"), "photo")
            dir.mkdirs()
            File(dir, "correct_photo001.jpg")
        }) { photoFile ->
            findNavController().navigate(
                TakePictureFragmentDirections.actionTakePictureToPhotoViewer(photoFile.absolutePath)
            )
        }
    }
}
