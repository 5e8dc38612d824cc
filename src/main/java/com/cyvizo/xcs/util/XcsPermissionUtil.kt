/*
 * Requests and checks Android runtime permissions for location, storage, camera and Bluetooth
 * through PermissionX and reports each outcome to a Boolean callback. Each grant method starts its
 * request on the activity's UI thread, builds the permission list and turns the library's result
 * into one Boolean. The storage and camera requests record whether the user was forwarded to
 * settings. That way a later denial result does not call the callback with false a second time.
 * The Bluetooth request picks its permissions by SDK level and checks them again with
 * checkSelfPermission after the dialog.
 */
package com.cyvizo.xcs.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX

class XcsPermissionUtil {

    companion object {
        /**
         * Only fine location is requested. Coarse location is never added to the list.
         */
        private fun getLocationPermission(): ArrayList<String> {
            val list = ArrayList<String>()
            list.add(Manifest.permission.ACCESS_FINE_LOCATION)
            return list
        }

        fun grantLocationPermission(act: FragmentActivity, callback: (allGranted: Boolean) -> Unit) {
            // The request is started on the UI thread whatever thread the caller is on. The
            // callback receives only allGranted and ignores the granted and denied lists.
            act.runOnUiThread {
                PermissionX.init(act)
                    .permissions(getLocationPermission())
                    .request { allGranted, _, _ ->
                        callback(allGranted)
                    }
            }
        }

        fun grantStoragePermission(act: FragmentActivity, callback: (isPermitted: Boolean) -> Unit) {
            act.runOnUiThread {
                // Both lambdas capture this flag. When forwarding to settings has already reported
                // false, the denial branch below stays silent.
                var forwarded = false
                PermissionX.init(act)
                    .permissions(
                        arrayListOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    )
                    .onForwardToSettings { scope, deniedList ->
                        forwarded = true
                        callback(false)
                    }
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            callback(true)
                        } else if (!forwarded) {
                            callback(false)
                        }
                    }
            }
        }

        fun grantCameraPermission(act: FragmentActivity, callback: (isPermitted: Boolean) -> Unit) {
            act.runOnUiThread {
                var forwarded = false
                PermissionX.init(act)
                    .permissions(Manifest.permission.CAMERA)
                    .onForwardToSettings { scope, deniedList ->
                        forwarded = true
                        callback(false)
                    }
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            callback(true)
                        } else if (!forwarded) {
                            callback(false)
                        }
                    }
            }
        }

        private fun getBluetoothPermission(): ArrayList<String> {
            val list = ArrayList<String>()
            // From Android 12 (API 31, S), Bluetooth access is split into the runtime permissions
            // CONNECT and SCAN. Older versions use the legacy BLUETOOTH and BLUETOOTH_ADMIN pair
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                list.add(Manifest.permission.BLUETOOTH_CONNECT)
                list.add(Manifest.permission.BLUETOOTH_SCAN)
            } else {
                list.add(Manifest.permission.BLUETOOTH)
                list.add(Manifest.permission.BLUETOOTH_ADMIN)
            }
            return list
        }

        /**
         * Runs synchronously despite the callback style and invokes the callback exactly once. The
         * return inside the inline forEach leaves the whole function, so the first missing
         * permission reports false. The list always holds two entries, so true means both are
         * granted.
         */
        fun isGrantedBluetoothPermission(
            act: FragmentActivity,
            callback: (isGranted: Boolean) -> Unit
        ) {
            getBluetoothPermission().forEach {
                val result = act.checkSelfPermission(it)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    callback(false)
                    return
                }
            }
            callback(true)
        }

        fun grantBluetoothPermission(act: FragmentActivity, callback: (Boolean) -> Unit) {
            act.runOnUiThread {
                PermissionX.init(act)
                    .permissions(getBluetoothPermission())
                    .request { allGranted, _, _ ->
                        isGrantedBluetoothPermission(act) {
                            // The net result is allGranted AND the direct check. For example,
                            // allGranted true with a failed check gives false, and allGranted
                            // false gives false whatever the check says.
                            if (!it && allGranted) {
                                callback.invoke(false)
                            } else {
                                callback.invoke(allGranted)
                            }
                        }
                    }
            }
        }

    }
}
