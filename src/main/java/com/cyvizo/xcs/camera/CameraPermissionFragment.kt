/*
 * Decides where the camera flow starts once the host activity opens. With no selected-image extra,
 * it checks every required permission and either goes straight to the camera entry screen or asks
 * the user and acts on the answer. With an extra, it goes to photo editing with that path. Each
 * navigation runs in a lifecycle coroutine that waits for the RESUMED state before moving on.
 */
package com.cyvizo.xcs.camera

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.Navigation
import com.cyvizo.xcs.R
import com.cyvizo.xcs.fragment.PERMISSIONS_REQUIRED
import com.cyvizo.xlink.core.util.PermissionUtil
import kotlinx.coroutines.launch

/**
 * 相机权限检查页面
 */
class CameraPermissionFragment : Fragment() {

    /**
     * Selected photo path
     */
    private val selectImage by lazy {
        // Read lazily from the host activity's intent, so the lookup happens on first use in
        // onCreate rather than at construction, when no activity is attached; null means no image
        // was passed.
        requireActivity().intent.getStringExtra(CameraEntryActivity.SELECT_IMAGE_KEY)
    }

    /**
     * 权限返回后处理
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions())
    { permissions ->
        //Handle Permission granted/rejected
        var permissionGranted = true
        // Only permissions listed in PERMISSIONS_REQUIRED count, so a denied permission outside
        // that list leaves the flag true.
        permissions.entries.forEach {
            if (it.key in PERMISSIONS_REQUIRED && it.value == false)
                permissionGranted = false
        }
        // On denial the activity is finished with RESULT_CANCELED, a toast is shown, and
        // PermissionUtil.openAppDetailPage is called with the activity if one is still attached.
        if (!permissionGranted) {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
            Toast.makeText(context, "Permission request denied", Toast.LENGTH_LONG).show()
            activity?.let { PermissionUtil.openAppDetailPage(it) }
        } else {
            if(selectImage == null) {
                navigateToCamera()
            } else {
                navigateToPhotoConfirm(selectImage!!)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Request camera-related permissions
        if (selectImage == null) {
            // Launching the request here is allowed because the launcher was registered in a
            // property initializer, before the fragment reached CREATED.
            if (hasPermissions(requireContext())) {
                // When Permission is fulfilled, navigate to CameraFragment
                navigateToCamera()
            } else {
                // Request permissions
                activityResultLauncher.launch(PERMISSIONS_REQUIRED)
            }
        } else {
            // A passed image path skips the permission check and goes directly to photo editing.
            navigateToPhotoEdit(selectImage!!)
        }

    }

    /**
     * Navigate to CameraEntry
     */
    private fun navigateToCamera() {
        lifecycleScope.launch {
            // The navigate call waits until the fragment is RESUMED, so a call from onCreate or
            // from the permission callback does not run before the fragment is on screen.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                    CameraPermissionFragmentDirections.actionCameraPermissionFragmentToCameraEntryFragment()
                )
            }
        }
    }

    /**
     * Navigate to PhotoConfirm
     */
    private fun navigateToPhotoConfirm(photoPath: String) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                    CameraPermissionFragmentDirections.actionCameraPermissionFragmentToPhotoConfirmFragment(photoPath)
                )
            }
        }
    }

    /**
     * Navigate to PhotoEdit
     */
    private fun navigateToPhotoEdit(photoPath: String) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                    CameraPermissionFragmentDirections.actionCameraPermissionFragmentToPhotoEditFragment(photoPath)
                )
            }
        }
    }
    companion object {
        // Checking Permission is fulfilled
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            // True only when every listed permission is granted; with two permissions and one
            // denied, all stops at the denied one and returns false.
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
