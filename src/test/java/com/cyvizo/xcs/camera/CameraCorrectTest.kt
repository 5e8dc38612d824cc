package com.cyvizo.xcs.camera

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.airbnb.lottie.LottieAnimationView
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.WebResponse
import com.cyvizo.xcs.AppHost
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.MBServiceXNativeType
import com.cyvizo.xcs.R
import com.cyvizo.xcs.XcsServicePage
import com.cyvizo.xcs.events.SensorsTrack
import com.cyvizo.xcs.rpc.AppHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * "xnative" takePicture / correctPicture with the app's own Application (CorrectHelper keeps its
 * files under it); analytics go to the WebView SensorsTrack is given, as the main page gives it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class CameraCorrectTest {
    private val page = XcsServicePage(AppHostActivity::class.java) { listOf(MBServiceXNativeType(it) {}) }

    init {
        AppHost.scripts.clear()
        SensorsTrack.instance.setWebView(WebView(page.activity).also { page.activity.setContentView(it) })
    }

    private fun params(extId: String) = """[1200,900,"$extId",10,10,[[0,0],[1,0],[1,1],[0,1]],"SN-1"]"""

    private fun shot(path: String) = File(path).also {
        it.parentFile!!.mkdirs()
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    private fun reply(id: Int): WebResponse {
        page.waitFor { page.responses.any { it.id == id } }
        return page.responses.single { it.id == id }
    }

    private fun result(code: Int, data: Intent?) = page.center.onCallback(IActivityResult::class.java, "onActivityResult", { m, s ->
        m.invoke(s, 140, code, data)
    }, Int::class.java, Int::class.java, Intent::class.java)

    @Test
    fun takePictureWalksCameraToCorrectionAndAnswersWhenTheScreenCloses() {
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val id = page.post("xnative", "takePicture", params("F1"))
        page.waitFor { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(140, started.requestCode)
        val screen = Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().get()
        val nav = (screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController
        assertEquals(R.id.camera, nav.currentDestination?.id)
        // the shot, where the camera page saves it
        nav.navigate(CameraFragmentDirections.actionCameraToCorrectPhoto(shot(CorrectHelper.takePictureBufferPath()).path))
        // the engine stand-in cannot correct: the page hears of it, the user is asked to shoot again
        page.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(AppHost.scripts.any { it.contains("\"service\":\"xcsSensorsTrack\",\"method\":\"photoAlignment\"") && it.contains("\"type\":\"materialIdentify\",\"result\":\"fail\"") })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        page.waitFor { nav.currentDestination?.id == R.id.camera }
        assertEquals(R.id.camera, nav.currentDestination?.id)
        // The QR scan page (send to a computer) opens with its animation; started, not resumed:
        // it would open the camera on resume.
        val qr = Robolectric.buildActivity(CameraActivity::class.java, started.intent).create().start().get()
        (qr.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController.navigate(R.id.qrCodeScanFragment)
        assertTrue(page.waitFor { qr.findViewById<LottieAnimationView>(R.id.lottie_animation_view)?.composition != null })
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        result(shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        assertEquals("", reply(id).data)
    }

    @Test
    fun takePictureConfirmedAnswersTheCorrectedImagePath() {
        val id = page.post("xnative", "takePicture", params("F1"))
        page.waitFor { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        result(Activity.RESULT_OK, Intent())
        val expected = FilePathHelper.localPathToServicePath(CorrectHelper.correctFilePath())
        assertTrue(expected.endsWith("/native_correct/correct-F1SN-1.jpeg"))
        assertEquals(mapOf("imagePath" to expected), reply(id).data)
    }

    @Test
    fun correctPictureReusesAStoredCorrectionAndFailsWithoutTheEngine() {
        // no photo taken for this machine
        assertEquals("", page.call("xnative", "correctPicture", params("D1Pro")).data)
        // a photo that cannot be read fails the correction
        File(CorrectHelper.takePictureFilePath()).mkdirs()
        assertEquals("", page.call("xnative", "correctPicture", params("D1Pro")).data)
        File(CorrectHelper.takePictureFilePath()).delete()
        // a D machine whose photo was corrected at this size gets the stored file
        shot(CorrectHelper.takePictureFilePath())
        shot(CorrectHelper.correctFilePath())
        CorrectHelper.saveCorrectSize()
        assertEquals(FilePathHelper.localPathToServicePath(CorrectHelper.correctFilePath()),
            page.call("xnative", "correctPicture", params("D1Pro")).data)
        // another machine runs the correction: the stand-in engine fails it
        shot(CorrectHelper.takePictureFilePath().replace("D1Pro", "F1"))
        assertEquals("", page.call("xnative", "correctPicture", params("F1")).data)
        assertFalse(CorrectHelper.currentCorrectResult!!.resultFlag)
        // the correction page does not take a failed run as one to reuse
        assertFalse(CorrectHelper.hasCorrectResult())
    }
}
