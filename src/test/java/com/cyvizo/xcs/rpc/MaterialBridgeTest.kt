/*
 * Exercises the custom-material bridge inside a full AppHost, where a request posted as a JSON
 * envelope becomes a window.openApi script on the main page. The main page's answer, or a later
 * callback post, completes the original request. post numbers each envelope, answer waits for one
 * script to be requested and feeds it a value, and replied checks the reply text for an id. Other
 * tests open and close the material web view and drive the image picker sheet.
 */
package com.cyvizo.xcs.rpc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import com.cyvizo.xcs.AppHost
import com.cyvizo.xcs.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The "custom-material" device bridge in the running app: the material page's request becomes a
 * window.openApi call on the main page (which talks to the machine), and its answer comes back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.RecordingWebView::class])
class MaterialBridgeTest {
    private val host = AppHost()
    /**
     * Ids start at 500 and rise by one per post, so each reply can be matched to its request.
     */
    private var nextId = 500

    private fun post(method: String, params: String): Int {
        val id = nextId++
        host.post("""{"id":$id,"client":"web","service":"custom-material","method":"$method","params":$params}""")
        return id
    }

    /** Waits for the script the main page is asked to run, and answers it as the page would. */
    private fun answer(script: String, value: String) {
        host.waitUntil { AppHost.answers.containsKey(script) }
        // Removing the entry means a later request for the same script has to register again
        // before it can be answered.
        AppHost.answers.remove(script)!!.onReceiveValue(value)
    }

    private fun replied(id: Int, part: String) {
        val reply = host.reply(id)
        assertTrue(reply, reply.contains(part))
    }

    @Test
    fun deviceQuestionsAreAskedOfTheMainPage() {
        val status = post("checkDeviceStatus", "[]")
        answer("window.openApi.checkDeviceStatus();", "true")
        replied(status, "\"data\":true")
        val border = post("walkBorderByGCode", """["a.gcode"]""")
        answer("""window.openApi.walkBorderByGCode({"filePath":"a.gcode"});""", "0")
        replied(border, "\"data\":0")
        post("processByGCode", """["b.gcode"]""")
        answer("""window.openApi.processByGCode({"filePath":"b.gcode"});""", "1")
        // processByGCode is not waited on as a reply; the test only waits for an event callback
        // naming that method.
        host.waitUntil { host.callbacks().any { it.contains("\"method\":\"processByGCode\"") && it.contains("\"type\":\"event\"") } }
        post("cancelWalkBorder", "[]")
        host.waitUntil { AppHost.answers.containsKey("window.openApi.cancelWalkBorder();") }
    }

    @Test
    fun theMaterialPageOpensGetsMachineEventsAndCloses() {
        replied(post("openWebView", """["http://127.0.0.1:9/material.html"]"""), "\"data\":\"1\"")
        host.waitUntil { host.activity.getFragmentWebView() != null }
        post("didReceiveEvent", """{"status":"done"}""")
        val page = shadowOf(host.activity.getFragmentWebView()!!)
        // The posted event is run as JavaScript in the material fragment's web view, wrapped with
        // the service and eventName around the posted data.
        host.waitUntil { page.lastEvaluatedJavascript?.contains("didReceiveEvent") == true }
        assertTrue(page.lastEvaluatedJavascript, page.lastEvaluatedJavascript.contains(
            """{"data":{"service":"custom-material","eventName":"didReceiveEvent","data":{"status":"done"}},"type":"event"}"""))
        post("closeWebView", "[]")
        // closeWebView removes the fragment from webViewFl.
        assertTrue(host.waitUntil { host.activity.supportFragmentManager.findFragmentById(R.id.webViewFl) == null })
    }

    @Test
    fun longJobsAreAnsweredWhenTheMainPageCallsBack() {
        val gcode = post("generateGCode", """{"svg":"s"}""")
        host.waitUntil { AppHost.answers.containsKey("""window.openApi.generateGCode({"svg":"s"});""") }
        // Answering the generateGCode script alone gives no reply; the reply comes when
        // generateGCodeCallback posts a filePath, which becomes the data of the original request.
        post("generateGCodeCallback", """{"filePath":"out.gcode"}""")
        replied(gcode, "\"data\":\"out.gcode\"")

        val measure = post("measureDistance", "[]")
        host.waitUntil { AppHost.answers.containsKey("window.openApi.measureDistance();") }
        // Passing false to the callback makes the pending measureDistance request answer with the
        // message "fail".
        post("measureDistanceCallback", "[false]")
        replied(measure, "\"message\":\"fail\"")
    }

    @Test
    fun selectPhotoAnswersThePickedImageOrTheCancel() {
        val picked = post("selectPhoto", "[]")
        host.waitUntil { host.activity.supportFragmentManager.findFragmentByTag("ImagePicker")?.view != null }
        val sheet = host.activity.supportFragmentManager.findFragmentByTag("ImagePicker")!!.view as ViewGroup
        // Child 1 of the picker sheet starts an activity for result; a result carrying a file uri
        // is answered with that file's path followed by ?xcstest.
        sheet.getChildAt(1).performClick()
        val intent = shadowOf(host.activity).nextStartedActivityForResult
        val image = File(host.app.filesDir, "p.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        shadowOf(host.activity).receiveResult(intent.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(image)))
        replied(picked, "${image.path}?xcstest.")

        val canceled = post("selectPhoto", "[]")
        host.waitUntil { host.activity.supportFragmentManager.findFragmentByTag("ImagePicker")?.view != null }
        (host.activity.supportFragmentManager.findFragmentByTag("ImagePicker")!!.view as ViewGroup).getChildAt(2).performClick()
        replied(canceled, "onSelectedCanceled")
    }
}
