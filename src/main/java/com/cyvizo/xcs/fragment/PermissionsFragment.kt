/*
 * Gates the camera screen behind the camera permission: on creation it either navigates straight
 * away or launches a permission request, and the result callback then navigates or gives up.
 * Denial cancels and finishes the host activity, then sends the user to the app's settings page.
 */
package com.cyvizo.xcs.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.cyvizo.xcs.R
import com.cyvizo.xlink.core.util.PermissionUtil

/**
 * Only these permissions are checked by hasPermissions and the result callback.
 */
val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)

/**
 * This [Fragment] Requests permissions and, once granted, it will navigate to the
 * camera screen
 */
class PermissionsFragment : Fragment() {

    // Registered as a field so the launcher exists before the fragment is created, which the
    // result API requires.
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // Handle Permission granted/rejected
            var permissionGranted = true
            // Only entries for required permissions count; an empty result map leaves the flag
            // true and leads to navigation.
            permissions.entries.forEach {
                if (it.key in PERMISSIONS_REQUIRED && it.value == false)
                    permissionGranted = false
            }
            if (!permissionGranted) {
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
                Toast.makeText(context, "Permission request denied", Toast.LENGTH_LONG).show()
                activity?.let { PermissionUtil.openAppDetailPage(it) }
            } else {
                navigateToCamera()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Request camera permissions
        if (hasPermissions(requireContext())) {
            navigateToCamera()
        } else {
            activityResultLauncher.launch(PERMISSIONS_REQUIRED)
        }
    }

    private fun navigateToCamera() {
        // Waits for the started state, so a call from onCreate navigates only once the fragment is
        // started.
        lifecycleScope.launchWhenStarted {
            Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                PermissionsFragmentDirections.actionPermissionsToCamera()
            )
        }
    }

    companion object {
        /**
         * True only when every listed permission is granted.
         */
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
