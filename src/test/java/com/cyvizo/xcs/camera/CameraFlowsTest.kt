/*
 * Drives the camera services the way the web page would: each test posts a request, waits for the
 * screen the service starts, builds that screen in Robolectric from the started intent, taps its
 * buttons and checks the reply the page gets. For each test the page fixture resets and reopens
 * the database and registers the native and material services. A 400×300 JPEG written into the
 * external files dir serves as the shot. A screen started for a result has its result handed back
 * by result(), so that call must come after the screen has set its result and before reply() waits
 * for the answer.
 */
package com.cyvizo.xcs.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.xcs.MBServiceMaterialType
import com.cyvizo.xcs.MBServiceXNativeType
import com.cyvizo.xcs.R
import com.cyvizo.xcs.XcsServicePage
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.DbTestPage
import com.cyvizo.xcs.rpc.AppHostActivity
import com.cyvizo.xcs.rpc.NativeRpc
import com.cyvizo.xcs.second_calibrate.take_picture.TakePictureAndPreviewActivity
import com.cyvizo.xcs.second_calibrate.take_picture.fragment.TakePictureFragmentDirections
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.second_calibrate.video_record.fragment.VideoRecordFragmentDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The camera screens as the page opens them; a JPEG the test writes stands in for each shot.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraFlowsTest {
    /**
     * Built once per test instance, so each test closes and forgets the previous database and
     * opens it again before the services are registered.
     */
    private val page = XcsServicePage(AppHostActivity::class.java) { act ->
        DbTestPage.resetDatabase()
        AppDatabase.initDatabase(act, true)
        listOf(MBServiceXNativeType(act) {}, MBServiceMaterialType(act))
    }
    /**
     * Written during construction, so the posted path already points at a decodable image; the
     * buffer's pixels are all zero, so the JPEG is a plain black 400×300 picture.
     */
    private val photo = File(page.activity.getExternalFilesDir("")!!, "shot.jpg").also {
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    /**
     * The condition is never met, so this only waits, for as long as page.waitFor allows for ms
     * (300 by default), while queued work runs.
     */
    private fun idle(ms: Long = 300) = page.waitFor(ms) { false }

    /**
     * Waits until a response with this id has arrived; single() also fails the test if the id was
     * answered more than once.
     */
    private fun reply(id: Int): WebResponse {
        page.waitFor { page.responses.any { it.id == id } }
        return page.responses.single { it.id == id }
    }

    /** What the main page does with a screen's result: hands it to the services (IActivityResult). */
    private fun result(requestCode: Int, screen: Activity) = page.center.onCallback(IActivityResult::class.java, "onActivityResult", { m, s ->
        m.invoke(s, requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }, Int::class.java, Int::class.java, Intent::class.java)

    /**
     * setup() takes the screen through create, start and resume with the intent the service
     * started, then idle() lets its queued work run.
     */
    private fun <A : AppCompatActivity> open(cls: Class<A>, intent: Intent): A =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /**
     * The screen's navigation lives in the NavHostFragment at fragment_container; the tests read
     * its current destination or navigate straight to a viewer.
     */
    private fun nav(screen: AppCompatActivity) =
        (screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the real files: a missing one gives no bitmap
    fun cropImageRepliesWithTheCroppedCopy() {
        // The one parameter is "/localhost/" plus the photo's path and a query; the reply carries
        // the cropped copy's path with "localhost/" in front (see the check on the reply below).
        val id = page.post("custom-material", "cropImage", """["/localhost/${photo.path}?xcstest.jpg"]""")
        // Peeks rather than takes, so the started intent is still there for the next line.
        page.waitFor { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(page.activity).nextStartedActivityForResult
        // The service started the crop screen with request code 150; result() hands the same code
        // back below.
        assertEquals(150, started.requestCode)
        val crop = open(CameraEntryActivity::class.java, started.intent)
        assertEquals(R.id.photoEditFragment, nav(crop).currentDestination?.id)
        crop.findViewById<View>(R.id.confirm)!!.performClick()
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        // Robolectric does not deliver the crop screen's result to page.activity, so without this
        // call the service never answers and reply(id) times out.
        result(150, crop)
        val path = shadowOf(crop).resultIntent.getStringExtra("photoPath")!!
        assertEquals("localhost/$path", reply(id).data)
        assertTrue(File(path).length() > 0)
        // A missing file opens an empty crop screen; cancel answers "".
        val missing = page.post("custom-material", "cropImage", """["/localhost/${photo.path}.gone?xcstest.jpg"]""")
        page.waitFor { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val empty = open(CameraEntryActivity::class.java, shadowOf(page.activity).nextStartedActivityForResult.intent)
        empty.findViewById<View>(R.id.cancel)!!.performClick()
        // Even after cancel the result must be handed back; the service then answers with an empty
        // string.
        result(150, empty)
        assertEquals("", reply(missing).data)
    }

    @Test
    fun secondCalibrationByPhotoAnswersTheStartedRequest() {
        // The camera permission is held before the request, as on a device where the user already
        // allowed it.
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val id = page.post("xnative", "startVideoRecordAndCorrect", """["SN-7"]""")
        // The wait ends once NativeRpc.localMapping has an entry for "SN-7"; the test then opens
        // the photo screen itself with that SN as extId.
        page.waitFor { NativeRpc.localMapping.containsKey("SN-7") }
        // The photo screen, opened for the same machine (its extId is the SN the page sent)
        val screen = open(TakePictureAndPreviewActivity::class.java,
            Intent(page.activity, TakePictureAndPreviewActivity::class.java).putExtra("extId", "SN-7"))
        // Goes straight to the photo viewer with the test JPEG, skipping the capture.
        nav(screen).navigate(TakePictureFragmentDirections.actionTakePictureToPhotoViewer(photo.path))
        idle()
        screen.findViewById<View>(R.id.tv_complete)!!.performClick()
        // no calibration model in the assets: the engine gives no points
        assertEquals(mapOf("pointString" to "", "lensPosition" to 1.0), reply(id).data)
        // Completing also finishes the photo screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun secondCalibrationByVideoReportsAFailedCalibration() {
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val id = page.post("xnative", "startVideoRecordAndCorrect", """["SN-8"]""")
        // This flow starts its screen without a result request, so the test waits on the plain
        // started activity; the SN travels as "snCode".
        page.waitFor { shadowOf(page.activity).peekNextStartedActivity() != null }
        val started = shadowOf(page.activity).nextStartedActivity
        assertEquals("SN-8", started.getStringExtra("snCode"))
        // started, not resumed: the record page would open the camera on resume
        val screen = Robolectric.buildActivity(VideoRecordAndPreviewActivity::class.java, started).create().start().get()
        // The JPEG's file URI stands where the recorded video would be.
        nav(screen).navigate(VideoRecordFragmentDirections.actionCameraFragmentToVideoViewer(android.net.Uri.fromFile(photo)))
        idle()
        screen.findViewById<View>(R.id.tv_complete)!!.performClick()
        // A failed calibration shows an alert dialog; the test waits for it before tapping.
        page.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Tapping its tv_cancel ends the flow, and the pending request gets {"code": 1.0}.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.tv_cancel)!!.performClick()
        assertEquals(mapOf("code" to 1.0), reply(id).data)
    }
}
