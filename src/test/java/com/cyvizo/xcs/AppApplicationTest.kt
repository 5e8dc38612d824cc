/*
 * Checks the crash path of AppApplication's default uncaught exception handler. A SecurityManager
 * turns each System.exit into a recorded status plus an exception, so the process end can be
 * observed. The crash must log, send the kill-all broadcast to this package, and exit with 10.
 * Idling the main looper then delivers the broadcast to the process's own receiver, which exits
 * again. The log file is polled for the message because it may be written after the handler
 * returns.
 */
package com.cyvizo.xcs

import android.app.Application
import android.os.Looper
import com.cyvizo.xcs.logging.XCSLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class AppApplicationTest {

    @After
    fun tearDown() {
        // Removes the manager and handler so that later tests can exit and crash normally.
        System.setSecurityManager(null)
        Thread.setDefaultUncaughtExceptionHandler(null)
        XCSLog.shutdown()
    }

    @Test
    fun aCrashIsLoggedToldToTheOtherProcessesAndEndsTheProcess() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AppApplication)
        // Taken before the crash, so the file that should receive the crash text is known.
        val log = XCSLog.getCurrentLogFile()!!
        val exits = mutableListOf<Int>()
        // The process end is seen as a refused System.exit, not the end of the test JVM.
        System.setSecurityManager(object : SecurityManager() {
            // Allows everything else, including the call that installs the manager.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exits.add(status); throw SecurityException("exit $status") }
        })
        try {
            // The app's own handler is called directly; the SecurityException from the refused
            // exit ends it early and is swallowed.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom 42"))
        } catch (e: SecurityException) {
        }
        // The first exit, made by the crashing process itself, uses status 10.
        assertEquals(10, exits.first())
        val ended = exits.size
        // Exactly one kill broadcast, limited to this package, that names the crashed process.
        val sent = shadowOf(app).broadcastIntents.single { it.action == "com.cyvizo.xcs.ACTION_KILL_ALL_PROCESSES" }
        assertEquals(app.packageName, sent.`package`)
        assertEquals(Application.getProcessName(), sent.getStringExtra("crashed_process"))
        // Each process that gets the broadcast (here this one's own receiver) ends as well.
        try {
            // Delivers the broadcast; the receiver's exit throws again and is swallowed.
            shadowOf(Looper.getMainLooper()).idle()
        } catch (e: SecurityException) {
        }
        System.setSecurityManager(null)
        // The receiver's exit adds to the exits the crash itself made.
        assertTrue(exits.size > ended)
        XCSLog.shutdown()
        // Allows up to 5 s for the crash message to reach the log file.
        val deadline = System.currentTimeMillis() + 5_000
        while (!log.readText().contains("boom 42") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(log.readText().contains("boom 42"))
    }
}
