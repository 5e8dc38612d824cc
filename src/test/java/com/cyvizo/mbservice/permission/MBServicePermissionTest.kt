/*
 * Exercises the "permission" bridge: checks answer at once with a PermissionStatus value, while
 * requests are posted and answered only after the host hands back a permission or activity result.
 * deliverPermissionResult waits for the shadowed request, then replays the result through
 * page.center.onCallback, as the fragments do. The camera test runs interrupted, denied and
 * granted requests in sequence, and each changes what the next check reports. The location test
 * opens the settings page and retries the activity result until the service takes it.
 */
package com.cyvizo.mbservice.permission

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.IPermissionsResult
import com.cyvizo.mbservice.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServicePermissionTest {
    private val page by lazy { Page(MBServicePermissionType()) }

    /** The host hands the system's permission result on, as the fragments do with onCallback. */
    private fun deliverPermissionResult(grant: Boolean, interrupted: Boolean = false) {
        // Waits until the service has asked the activity for a permission.
        page.await { shadowOf(page.activity).lastRequestedPermission != null }
        // The service registers its answer and records the request right after asking.
        Thread.sleep(300)
        val asked = shadowOf(page.activity).lastRequestedPermission
        // Android ends an interrupted request with empty arrays.
        val permissions = if (interrupted) arrayOf() else asked.requestedPermissions
        // One result per permission, all granted or all denied; none at all for an interrupted
        // request.
        val results = IntArray(permissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // Grants in the shadow too, so a later check reads GRANTED from the system state.
        if (grant) shadowOf(page.activity.application).grantPermissions(*asked.requestedPermissions)
        // The result goes out under the activity's request code, so the service can match it to
        // its own request.
        page.center.onCallback(IPermissionsResult::class.java, "onRequestPermissionsResult", { m, s ->
            m.invoke(s, asked.requestCode, permissions, results)
        }, Int::class.javaPrimitiveType!!, Array<String>::class.java, IntArray::class.java)
    }

    @Test
    fun cameraRequestAnswersWithTheUsersChoice() {
        // Before any request, the status is UNSURE rather than DENIED.
        assertEquals(PermissionStatus.UNSURE.status, page.call("permission", "checkCameraPermission").data)
        val interrupted = page.post("permission", "requestCameraPermission")
        deliverPermissionResult(grant = false, interrupted = true)
        // An interrupted request answers false.
        assertEquals(false, page.reply(interrupted).data)

        val id = page.post("permission", "requestCameraPermission")
        deliverPermissionResult(grant = false)
        assertEquals(false, page.reply(id).data)
        // After a denied request, the check reports DENIED and no longer UNSURE.
        assertEquals(PermissionStatus.DENIED.status, page.call("permission", "checkCameraPermission").data)

        val again = page.post("permission", "requestCameraPermission")
        deliverPermissionResult(grant = true)
        // The same permission can be asked again after a denial.
        assertEquals(true, page.reply(again).data)
        assertEquals(PermissionStatus.GRANTED.status, page.call("permission", "checkCameraPermission").data)
    }

    @Test
    fun bluetoothRequestAndCheckAgree() {
        // BLUETOOTH is a normal permission: the system grants it at install.
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.BLUETOOTH)
        val id = page.post("permission", "requestBluetoothPermission")
        deliverPermissionResult(grant = true)
        assertEquals(true, page.reply(id).data)
        assertEquals(PermissionStatus.GRANTED.status, page.call("permission", "checkBluetoothPermission").data)
    }

    @Test
    fun locationAndAudioAndSettings() {
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A permission granted with no request is already reported as GRANTED.
        assertEquals(PermissionStatus.GRANTED.status, page.call("permission", "checkAudioPermission").data)
        // Location has never been requested, so it stays UNSURE.
        assertEquals(PermissionStatus.UNSURE.status, page.call("permission", "checkLocationPermission").data)

        val lm = page.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With GPS off, checkLocationEnable answers false.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(false, page.call("permission", "checkLocationEnable").data)

        // Posted because the answer waits for the return from the settings page.
        val id = page.post("permission", "openLocationSettingPage")
        page.await { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.action)
        // GPS is turned on before the result is delivered, so the answer reads the new state and
        // is true.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The service records its answer right after starting the page: the result is handed on until taken.
        page.await {
            // Sends the result again on each poll until a response with this id appears.
            page.center.onCallback(IActivityResult::class.java, "onActivityResult", { m, s ->
                m.invoke(s, started.requestCode, 0, null)
            }, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!, android.content.Intent::class.java)
            page.responses.any { it.id == id }
        }
        assertEquals(true, page.reply(id).data)

        // Opening the app details page answers at once with code 0; no result is awaited.
        assertEquals(0, page.call("permission", "openPermissionSettingPage").code)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page.activity).nextStartedActivity.action)
        assertTrue(page.call("permission", "nope").message!!.contains("nope"))
    }
}
