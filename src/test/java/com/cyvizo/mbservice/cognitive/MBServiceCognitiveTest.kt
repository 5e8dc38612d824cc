package com.cyvizo.mbservice.cognitive

import android.app.Application
import com.cyvizo.mbservice.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServiceCognitiveTest {
    private val page by lazy { Page(MBServiceCognitiveType()) }

    @Test
    fun badParamsAreAnsweredWithErrors() {
        assertTrue(page.call("cognitive", "recordAudio", """{"x":1}""").message!!.endsWith("There is no param named duration!"))
        assertTrue(page.call("cognitive", "captureImage", "null").message!!.endsWith("Params is null"))
    }
}
