package com.cyvizo.xcs.camera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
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

    private val shooter = CameraShooter(this, TAG)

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
        shooter.attach(cameraUiContainerBinding!!.cameraCaptureButton)
    }

    override fun onResume() {
        super.onResume()
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(CameraFragmentDirections.actionCameraToPermissions())
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            shooter.bind(binding.viewFinder)
            updateTorch()
        }
    }

    override fun onPause() {
        super.onPause()
        shooter.unbind()
    }

    override fun onDestroyView() {
        shooter.detach()
        cameraUiContainerBinding = null
        _binding = null
        super.onDestroyView()
    }

    private fun updateTorch() {
        shooter.camera?.cameraControl?.enableTorch(lightSwitchNum % 2 == 0)
    }

    private fun takePhoto() {
        shooter.takePhoto({
            // A new shot makes any earlier correction result stale.
            CorrectHelper.clearBeforeReTakePhoto()
            File(CorrectHelper.takePictureBufferPath()).also { it.parentFile?.mkdirs() }
        }) { photoFile ->
            XCSLog.i(TAG, "Photo saved: ${photoFile.absolutePath}")
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(CameraFragmentDirections.actionCameraToCorrectPhoto(photoFile.absolutePath))
        }
    }
}
