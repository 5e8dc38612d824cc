/*
 * Answers permission and location-setting requests by method name, always replying through the
 * callback with a Response that reuses the request's header. Check methods reply at once. Request
 * methods launch the system permission dialog and store the callback under the permission type's
 * code. That callback runs only when the host forwards onRequestPermissionsResult to this
 * instance. Opening location settings works the same way through onActivityResult. A per-type flag
 * in SpUtil, written on every request, lets later checks tell an earlier refusal (DENIED) from
 * never having asked (UNSURE).
 */
package com.cyvizo.mbservice.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.IPermissionsResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.SpUtil

/**
 * Pending callbacks live in this instance, so the host must forward results to the same object
 * that started the request.
 */
class MBServicePermission(override val delegate: MBResponseDelegate) :
    MBService, IPermissionsResult, IActivityResult {

    /**
     * Keyed by PermissionType code. A second request of the same type before the first result
     * arrives replaces the stored callback, so only the latest caller is answered.
     */
    private val permissionCallbacks = HashMap<Int, ((Boolean) -> Unit)?>()
    /**
     * Keyed by activity request code; only LOCATION's code is ever stored here.
     */
    private val activityResultCallbacks = HashMap<Int, (() -> Unit)?>()

    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // An unknown method throws NoMatchMethodException and the callback is never invoked.
        when (request.header.method) {
            "requestBluetoothPermission" -> requestBluetoothPermissions(activity, request, callback)
            "checkBluetoothPermission" -> checkBluetoothPermissions(activity, request, callback)
            "requestLocationPermission" -> requestLocationPermission(activity, request, callback)
            "checkLocationPermission" -> checkLocationPermission(activity, request, callback)
            "requestAudioPermission" -> requestAudioPermission(activity, request, callback)
            "checkAudioPermission" -> checkAudioPermission(activity, request, callback)
            "requestCameraPermission" -> requestCameraPermission(activity, request, callback)
            "checkCameraPermission" -> checkCameraPermission(activity, request, callback)
            "openPermissionSettingPage" -> openPermissionSettingPage(activity, request, callback)
            "checkLocationEnable" -> checkLocationEnable(activity, request, callback)
            "openLocationSettingPage" -> openLocationSettingPage(activity, request, callback)
            else -> throw NoMatchMethodException(request.header.service, request.header.method)
        }
    }

    private fun requestCameraPermission(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val key = PermissionType.CAMERA.code
        val permissions = arrayOf(Manifest.permission.CAMERA)
        requestPermissions(activity, PermissionType.CAMERA, permissions, request, callback)
        // The flag is written right after the dialog is launched, not when the answer comes. Even
        // a dismissed dialog therefore makes later checks report DENIED instead of UNSURE.
        SpUtil.getInstance(activity).putBoolean("permission_has_request$key", true)
    }

    private fun checkCameraPermission(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // Not granted: denied if it was requested before, otherwise still unknown
        val result = if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            PermissionStatus.GRANTED
        } else if (SpUtil.getInstance(activity).getBoolean("permission_has_request${PermissionType.CAMERA.code}", false)) {
            PermissionStatus.DENIED
        } else {
            PermissionStatus.UNSURE
        }
        callback(Response(request.header, result.status))
    }

    private fun requestAudioPermission(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val key = PermissionType.RECORD_AUDIO.code
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        requestPermissions(activity, PermissionType.RECORD_AUDIO, permissions, request, callback)
        // Marks audio as asked before the result is known, same as for the camera.
        SpUtil.getInstance(activity).putBoolean("permission_has_request$key", true)
    }

    private fun checkAudioPermission(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val result = if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            PermissionStatus.GRANTED
        } else if (SpUtil.getInstance(activity).getBoolean("permission_has_request${PermissionType.RECORD_AUDIO.code}", false)) {
            PermissionStatus.DENIED
        } else {
            PermissionStatus.UNSURE
        }
        callback(Response(request.header, result.status))
    }

    private fun checkBluetoothPermissions(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // Below Android 12 (S), Bluetooth counts as granted only with both BLUETOOTH and
        // BLUETOOTH_ADMIN.
        val result = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH
                ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_ADMIN
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                PermissionStatus.GRANTED
            } else if (SpUtil.getInstance(activity).getBoolean("permission_has_request${PermissionType.BLUETOOTH.code}", false)) PermissionStatus.DENIED else PermissionStatus.UNSURE
        } else {
            // From S on, all four permissions must be granted. Any single missing one falls
            // through to the DENIED/UNSURE choice based on the stored flag.
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH
                ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.BLUETOOTH_ADVERTISE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                PermissionStatus.GRANTED
            } else if (SpUtil.getInstance(activity).getBoolean("permission_has_request${PermissionType.BLUETOOTH.code}", false)) PermissionStatus.DENIED else PermissionStatus.UNSURE
        }
        callback(Response(request.header, result.status))
    }

    private fun requestBluetoothPermissions(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val key = PermissionType.BLUETOOTH.code
        // Below S, the legacy pair is requested; from S on, the scan, connect and advertise
        // permissions are requested.
        val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        }
        requestPermissions(activity, PermissionType.BLUETOOTH, permissions, request, callback)
        // One flag covers the whole Bluetooth group, whichever SDK branch chose the permissions.
        SpUtil.getInstance(activity).putBoolean("permission_has_request$key", true)
    }

    private fun checkLocationPermission(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // Only fine location is checked, so a coarse-only grant reports DENIED or UNSURE.
        val result = if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            PermissionStatus.GRANTED
        } else if (SpUtil.getInstance(activity).getBoolean("permission_has_request${PermissionType.LOCATION.code}", false)) {
            PermissionStatus.DENIED
        } else {
            PermissionStatus.UNSURE
        }
        callback(Response(request.header, result.status))
    }

    private fun requestLocationPermission(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val key = PermissionType.LOCATION.code
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        requestPermissions(activity, PermissionType.LOCATION, permissions, request, callback)
        SpUtil.getInstance(activity).putBoolean("permission_has_request$key", true)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results whose request code has no stored callback, such as results from other services
        // sharing the activity, are ignored.
        if (permissionCallbacks.containsKey(requestCode)) {
            // Granted only when no single result was denied
            permissionCallbacks[requestCode]?.invoke(grantResults.isNotEmpty() && grantResults.firstOrNull { it != PackageManager.PERMISSION_GRANTED } == null)
            // Removing the entry after invoking it makes each callback fire at most once.
            permissionCallbacks.remove(requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode and data are not used; the stored callback reads the current system state
        // itself.
        if (activityResultCallbacks.containsKey(requestCode)) {
            activityResultCallbacks[requestCode]?.invoke()
            activityResultCallbacks.remove(requestCode)
        }
    }

    private fun requestPermissions(
        activity: Activity,
        type: PermissionType,
        permissions: Array<String>,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // The type's code doubles as the Android request code, which is how
        // onRequestPermissionsResult finds the matching callback.
        ActivityCompat.requestPermissions(activity, permissions, type.code)
        // Unlike the check methods, this reply carries a Boolean rather than a PermissionStatus
        // number.
        permissionCallbacks[type.code] = {
            callback(Response(request.header, it))
        }
    }

    private fun openPermissionSettingPage(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A "package" URI with this app's package name opens its own details page in system
        // settings.
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
        // Replies immediately with a header-only Response, without waiting for the user to come
        // back from settings.
        callback(Response(request.header))
    }

    private fun openLocationSettingPage(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // LOCATION's code is also a permission request code, but permission and activity results
        // use separate maps, so the two do not collide.
        activity.startActivityForResult(intent, PermissionType.LOCATION.code)
        // When the user returns, replies with whether the GPS provider is enabled now; the value
        // is null if no LocationManager is available.
        activityResultCallbacks[PermissionType.LOCATION.code] = {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            val enable = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
            callback(Response(request.header, enable))
        }
    }

    private fun checkLocationEnable(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Only the GPS provider counts, so network-only location reports false.
        val enable = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
        callback(Response(request.header, enable))
    }
}
