/*
 * Calls the "xwasm" and "ximage" services through an XcsServicePage on a plain FragmentActivity,
 * passing file paths with the "localhost" prefix. The tests cover pixel bytes written out as a
 * PNG, the error map an engine call answers, binding and unbinding RIPService around PRN
 * generation, parameter checks, and image optimizing and deleting. Results are read back with
 * ImageIO, Robolectric shadows and the log.
 */
package com.cyvizo.xcs.rpc

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.cyvizo.xcs.MBServiceXImageType
import com.cyvizo.xcs.MBServiceXWASMType
import com.cyvizo.xcs.RIPService
import com.cyvizo.xcs.XcsServicePage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** "xwasm" (WasmRpc) and "ximage" (PictureCompressRpc) as the page calls them; the engines are stubs/native. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WasmRpcTest {
    private val page = XcsServicePage(FragmentActivity::class.java) {
        listOf(MBServiceXWASMType(it), MBServiceXImageType(it))
    }
    private val dir = page.activity.getExternalFilesDir("")!!

    @Test
    fun bytesArrayToImgWritesThePixelsAsAPng() {
        val raw = File(dir, "pixels.raw")
        // 3 x 2 RGBA, opaque white
        raw.writeBytes(ByteArray(3 * 2 * 4) { -1 })
        val png = File(dir, "out/preview.png")
        // The params are the output PNG path, the raw input path, the width and the height; the
        // reply echoes the output path.
        val reply = page.call("xwasm", "bitmap_BytesArrayToImg", """["localhost${png.path}","localhost${raw.path}",3,2]""")
        assertEquals("localhost${png.path}", reply.data)
        val img = ImageIO.read(png)
        assertEquals(listOf(3, 2), listOf(img.width, img.height))
        // getRGB returns ARGB, so masking with 0xFFFFFF drops alpha and compares only the colour
        // of the bottom-right pixel (2, 1).
        assertEquals(0xFFFFFF, img.getRGB(2, 1) and 0xFFFFFF)
    }

    @Test
    fun engineMethodAnswersTheStandInsError() {
        // The call succeeds with code 0 at the RPC level, but its data holds code -1.0.
        val reply = page.call("xwasm", "genGCode", """["localhost${dir.path}/a.svg","localhost${dir.path}/a.gcode","F1","0.1",0]""")
        assertEquals(0, reply.code)
        assertEquals(-1.0, (reply.data as Map<*, *>)["code"])
    }

    @Test
    fun generatePrnSyncGoesThroughRipServiceAndTerminateUnbindsIt() {
        val app = page.activity.application
        val intent = Intent(app, RIPService::class.java)
        val rip = Robolectric.buildService(RIPService::class.java, intent).create().get()
        // Tells the shadow application which binder to hand back when RIPService is bound with
        // this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, RIPService::class.java), rip.onBind(intent)
        )
        val reply = page.call("xwasm", "generatePrnSync", """["localhost${dir.path}/a.svg","cfg","localhost${dir.path}/a.prn"]""")
        // the stand-in engine answers -1: not generated
        assertEquals(false, reply.data)
        // The logged paths are the given ones without their "localhost" prefix.
        assertTrue(ShadowLog.getLogs().any { it.msg == "Processing generatePrnFile: ${dir.path}/a.svg -> ${dir.path}/a.prn" })
        // generatePrnSync leaves one bound connection; terminateDTFileProcess answers -1.0 and
        // unbinds it.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)

        assertEquals(-1.0, (page.call("xwasm", "terminateDTFileProcess", "[]").data as Map<*, *>)["code"])
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun handlerChecksAnswerErrors() {
        // A relative "../../x" path is refused with code 1000.
        val bad = page.call("xwasm", "correct_P2", """["localhost${dir.path}/a.jpg","../../x",0,0,0,true]""")
        assertEquals(1000, bad.code)
        // A JSON file that does not exist gives false as data, and estimatedTime without params
        // answers code 1.
        assertEquals(false, page.call("xwasm", "correct_gs002", """["a.jpg","b.jpg","${dir.path}/none.json"]""").data)
        assertEquals(1, page.call("xwasm", "estimatedTime", "[]").code)
        assertEquals(1, page.call("xwasm", "noSuchMethod", "[]").code)
    }

    @Test
    fun imageOptimizeKeepsASmallPictureAndNeedsTheEngineToShrinkABigOne() {
        val small = File(dir, "small.png").also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        val kept = page.call("ximage", "imageOptimize", """["localhost${small.path}",0]""").data as Map<*, *>
        // A 300 × 200 picture is kept as it is: the same path comes back, with its size given as
        // doubles.
        assertEquals(mapOf("w" to 300.0, "h" to 200.0), kept["picData"])
        assertEquals("localhost${small.path}", kept["path"])

        val big = File(dir, "big.png").also { ImageIO.write(BufferedImage(1600, 100, BufferedImage.TYPE_INT_RGB), "png", it) }
        // A 1600 × 100 picture needs shrinking, and that call answers code 1 with a message
        // containing "absent".
        val shrunk = page.call("ximage", "imageOptimize", """["localhost${big.path}",0]""")
        assertEquals(1, shrunk.code)
        assertTrue(shrunk.message!!.contains("absent"))
    }

    @Test
    fun imageDelDeletesThePickedPictureItNames() {
        val picked = page.activity.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, android.content.ContentValues())!!
        // The param carries the content URI after "/localhost/" with a "?xcstest.jpg" suffix, and
        // that URI is what the resolver records as deleted.
        assertEquals(true, page.call("ximage", "imageDel", """["/localhost/$picked?xcstest.jpg"]""").data)
        assertEquals(listOf(picked), shadowOf(page.activity.contentResolver).deletedUris)
    }
}
