package com.cyvizo.wasm

import com.cyvizo.xcs_cpp_module.XcsCppModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * NativeLib and XcsCppModule load their libraries through their own System.loadLibrary calls; here
 * those are the stand-ins of stubs/native, which answer every call with "engine absent". Run in
 * Robolectric's sandbox like the app's own callers: a JVM loads a native library into one class
 * loader only.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NativeLibTest {
    @Test
    fun wasmCallsAnswerThatTheEngineIsAbsent() {
        val lib = NativeLib()
        assertEquals(-1, lib.genGcodeToPoints("in.gcode", "points"))
        assertFalse(lib.cropBitmapWithMaskFromJson("config.json", "info.json"))
        assertNull(lib.correctAndRecognition(
            com.cyvizo.wasm.models.ImageCorrectParameter("a.jpg", "m.mnn", arrayOf(floatArrayOf(0f, 0f)), 1, 1, 0, false, "", "", 0.0),
            null, null))
        val e = runCatching { lib.resize("a.jpg", "b.jpg", 10, 10, 0) }.exceptionOrNull()
        assertTrue(e is UnsupportedOperationException)
        assertTrue(e!!.message!!.contains("absent"))
    }

    @Test
    fun xcsCppModuleCallsAnswerWithAnErrorResult() {
        val ret = XcsCppModule().genGCodeSync("in", "out.gcode", "manifest.json")
        assertEquals(-1, ret.code)
        assertNull(ret.data)
        assertTrue(ret.message!!.contains("absent"))
    }
}
