package com.cyvizo.xcs.logging

import android.app.Application
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XCSLogTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val file get() = File(app.getExternalFilesDir(null), "t_logs/xcs_main.log")

    private fun start() = XCSLog.init(app, XCSLogConfig.Builder().setLogDir("t_logs").setMaxFileSize(1000).build())

    /** Stops the writer and waits until its thread has written [last]. */
    private fun stopAfter(last: String) {
        XCSLog.shutdown()
        val deadline = System.currentTimeMillis() + 5_000
        while (!(file.exists() && file.readText().contains(last)) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @After
    fun tearDown() = XCSLog.shutdown()

    @Test
    fun theFileWrapsToItsStartWhenFullAndTheNextStartContinuesWhereItStopped() {
        XCSLog.shutdown() // an app start of an earlier test may have set it up
        start()
        repeat(30) { XCSLog.i("T", "line %02d".format(it)) }
        stopAfter("line 29")
        val text = file.readText()
        assertTrue(file.length() <= 1000)
        assertFalse("the oldest lines are overwritten", text.contains("line 00"))
        // The next process start goes on after the last line written, not at the start.
        start()
        XCSLog.i("T", "next run")
        stopAfter("next run")
        assertTrue(file.readText(), Regex("line 29\n[^\n]*next run\n").containsMatchIn(file.readText()))
    }

    @Test
    fun linesAfterTheFileIsFullAreEachKept() {
        XCSLog.shutdown()
        start()
        // a line longer than the file fills it to the maximum
        XCSLog.i("T", "x".repeat(1200))
        XCSLog.i("T", "after one")
        XCSLog.i("T", "after two")
        stopAfter("after two")
        assertTrue(file.readText(), file.readText().contains("after one"))
    }
}
