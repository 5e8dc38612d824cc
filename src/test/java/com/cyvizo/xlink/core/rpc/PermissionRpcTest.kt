/*
 * Drives the "xpermission" service through PageTestDouble: permission checks that follow what the
 * Robolectric application has been granted, opening the app's system settings page, and an unknown
 * method answering with code 1.
 */
package com.cyvizo.xlink.core.rpc

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.Settings
import com.cyvizo.xcs.MBServiceXPermissionType
import com.cyvizo.xlink.PageTestDouble
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** "xpermission" (PermissionRpc, with the host's grant methods handed on) through MiddleCenter. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionRpcTest {
    private val page = PageTestDouble { listOf(MBServiceXPermissionType(it)) }

    @Test
    fun permissionChecksFollowTheSystemAndSettingsPageOpens() {
        // The Robolectric application grants nothing until told to, so location starts out as not
        // granted.
        assertEquals(false, page.call("xpermission", "isGrantedLocationPermission", "[]").data)
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(true, page.call("xpermission", "isGrantedLocationPermission", "[]").data)
        // handed on to the host's own methods
        assertEquals(true, page.call("xpermission", "isGrantedInternetPermission", "[]").data)

        page.call("xpermission", "openAppDetailPage", "[]")
        // Reads the intent that the openAppDetailPage call started from the activity.
        val intent: Intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The data is "package:" followed by the app's package name.
        assertEquals("package:${page.activity.packageName}", intent.dataString)
        // A method name the service does not know answers with code 1.
        assertEquals(1, page.call("xpermission", "nope", "[]").code)
    }
}
