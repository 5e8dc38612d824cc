/*
 * Wraps the Android calls for checking location access and GPS state, and for sending the user to
 * the matching system settings screens.
 */
package com.cyvizo.xlink.core.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings

object PermissionUtil {

    fun openGpsSettings(act: Activity) {
        // Opens the system location settings so the user can turn on the provider that
        // getGpsStatus checks.
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
    }

    fun getGpsStatus(ctx: Context): Boolean {
        val locationManager: LocationManager =
            ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // 判断GPS是否正常启动
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun openAppDetailPage(act: Activity) {
        // A package: URI built from this app's own name opens its details page, where the user can
        // grant permissions.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
            Uri.fromParts(
                "package",
                act.packageName,
                null
            )
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        act.startActivity(intent)
    }

    /**
     * Checks only fine location; Activity.checkSelfPermission needs API 23 or later.
     */
    fun isLocationPermission(act: Activity) =
        act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
}
