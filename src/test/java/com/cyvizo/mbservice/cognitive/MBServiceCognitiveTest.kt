/*
 * Robolectric tests of the cognitive service's media window. One test opens the window over the
 * page while CameraX is held back and closes it, then opens it again with a working camera,
 * records audio and closes it; the other checks errors for bad params. addCamera gives the shadow
 * CameraManager a back camera, and stopCameraX runs before and after each test so the process-wide
 * provider starts fresh.
 */
package com.cyvizo.mbservice.cognitive

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.TextureView
import android.view.ViewGroup
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.camera.lifecycle.ExperimentalCameraProviderConfiguration
import androidx.camera.lifecycle.ProcessCameraProvider
import com.cyvizo.mbservice.Page
import com.cyvizo.xcs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServiceCognitiveTest {
    private val page by lazy { Page(MBServiceCognitiveType()) }
    /**
     * The activity's content frame, where the window is added as a child view, so its child count
     * tells whether the window is shown.
     */
    private val content get() = page.activity.findViewById<ViewGroup>(android.R.id.content)!!

    /** The tablet's one camera, facing back. */
    private fun addCamera() {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowOf(c).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        val map = StreamConfigurationMapBuilder.newBuilder()
        // the HAL formats behind JPEG, PRIVATE and YUV_420_888
        for (f in 0x21..0x23) map.addOutputSize(f, Size(640, 480)).addOutputSize(f, Size(320, 240))
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", c)
    }

    /** CameraX keeps one provider for the process: each test starts it on its own camera list. */
    @Before
    @After
    fun stopCameraX() {
        // Waits for the provider and then for its shutdown, so each test begins with nothing bound
        // and may configure CameraX anew.
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync().get()
    }

    @OptIn(ExperimentalCameraProviderConfiguration::class)
    @Test
    fun mediaWindowOpensOnceOverThePageRecordsAndCloses() {
        addCamera()
        ShadowEnvironment.addExternalDir("sdcard") // the tablet's shared storage, where the window keeps its media
        // closed while CameraX is still starting (its start held back): nothing is bound to the closed window
        val start = CountDownLatch(1)
        val cameraThread = Executors.newSingleThreadExecutor()
        // This config takes effect because stopCameraX shut the earlier provider down before the
        // test.
        ProcessCameraProvider.configureInstance(CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setCameraExecutor { cameraThread.execute { start.await(); it.run() } }.build())
        assertEquals(true, page.call("cognitive", "openMediaWindow").data)
        page.await { content.childCount == 1 }
        assertEquals(true, page.call("cognitive", "closeMediaWindow").data)
        page.await { content.childCount == 0 }
        // CameraX is let go only after the window is gone.
        start.countDown()
        val cameraX = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication())
        page.await { cameraX.isDone }
        // Extra looper rounds give any work CameraX queued during its start the chance to reach
        // the closed window before it opens again.
        repeat(30) { page.idle() }
        assertEquals(true, page.call("cognitive", "openMediaWindow").data)
        page.await { content.childCount == 1 }
        // the camera's preview reaches the window
        page.await { content.findViewById<TextureView>(R.id.view_finder)?.surfaceTexture != null }
        assertEquals(true, page.call("cognitive", "isMediaWindowActive").data)
        // A second open while one is active is an error, not a second window.
        assertTrue(page.call("cognitive", "openMediaWindow").message!!.contains("already opened"))
        // one second of the microphone (16 kHz, 16-bit mono) as a .pcm file
        val pcm = java.io.File(page.call("cognitive", "recordAudio", """{"duration":1}""").data as String)
        // 16000 samples a second at 2 bytes each for 1 second is 32000 bytes.
        assertEquals(32000L, pcm.length())
        assertEquals(true, page.call("cognitive", "closeMediaWindow").data)
        page.await { content.childCount == 0 }
        assertEquals(false, page.call("cognitive", "isMediaWindowActive").data)
        // Closing when nothing is open answers false rather than an error.
        assertEquals(false, page.call("cognitive", "closeMediaWindow").data)
    }

    @Test
    fun badParamsAreAnsweredWithErrors() {
        // A params object without duration and null params each get an error message instead of a
        // result.
        assertTrue(page.call("cognitive", "recordAudio", """{"x":1}""").message!!.endsWith("There is no param named duration!"))
        assertTrue(page.call("cognitive", "captureImage", "null").message!!.endsWith("Params is null"))
    }
}
