/*
 * Runs the create, read, update and delete methods of the "xcsDatabase" service for three record
 * kinds through a DbTestPage. Params are JSON objects that carry the record under "info". Each
 * test writes a record, reads it back with a getAll method, changes a field and then clears, so
 * every step relies on the one before it in the same test.
 */
package com.cyvizo.xcs

import android.app.Application
import com.cyvizo.xcs.database.DbTestPage
import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xcs.database.dao.SensorEventInfo
import com.cyvizo.xcs.database.dao.TmpInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "xcsDatabase" through MiddleCenter, with a delegate that is not an Activity (as the fragments). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseServiceTest {
    /**
     * The page is built from a factory that returns the service types; here that is one
     * DatabaseServiceType.
     */
    private val page = DbTestPage { listOf(DatabaseServiceType()) }

    /**
     * Every call goes to the "xcsDatabase" service, and the returned reply carries code, data and
     * message.
     */
    private fun call(method: String, params: String) = page.call("xcsDatabase", method, params)

    /**
     * The getAll methods take an empty object. The cast to List<T> is unchecked, so a wrong
     * element type fails only where an element is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> list(method: String) = call(method, "{}").data as List<T>

    @Test
    fun projectInfoIsInsertedReadUpdatedAndDeleted() {
        val info = """{"fileId":42,"fileName":"box","updateDate":"2026-12-16T19:00:00Z","createDate":"2026-12-16T18:00:00Z","sourceType":0,"extId":"ext"}"""
        assertEquals(0, call("insertProjectInfo", """{"info":$info}""").code)
        val stored = list<ProjectInfo>("getAllProjectInfo").single()
        assertEquals(42L, stored.fileId)
        assertEquals("box", stored.fileName)
        // updateDate arrives as an ISO string in the Z zone and is stored as a Date; this checks
        // its epoch milliseconds.
        assertEquals(1797447600000L, stored.updateDate.time)

        // This is the same info with only the file name changed, so fileId 42 still picks the same
        // row.
        call("updateProject", """{"info":${info.replace("\"box\"", "\"lid\"")}}""")
        // The id is passed as a string even though fileId is a number.
        val byId = call("getProjectInfoById", """{"id":"42"}""").data as ProjectInfo
        assertEquals("lid", byId.fileName)
        assertEquals("ext", byId.extId)

        call("deleteProjectInfo", """{"info":$info}""")
        assertEquals(0, list<ProjectInfo>("getAllProjectInfo").size)
        assertNull(call("getProjectInfoById", """{"id":"42"}""").data)
    }

    @Test
    fun tempInfoIsInsertedUpdatedAndCleared() {
        // The row goes in with id 0. Its stored id is read back from getAllTempInfo and used for
        // the update, so the update finds the row by that id.
        call("insertTempInfo", """{"info":{"id":0,"fileId":"-1","fileName":"untitled","exist":1}}""")
        val stored = list<TmpInfo>("getAllTempInfo").single()
        assertEquals("untitled", stored.fileName)

        call("updateTempInfo", """{"info":{"id":${stored.id},"fileId":"7","fileName":"draft","exist":1}}""")
        assertEquals(TmpInfo(stored.id, "7", "draft", 1), list<TmpInfo>("getAllTempInfo").single())

        call("deleteAllTempInfo", "{}")
        assertEquals(0, list<TmpInfo>("getAllTempInfo").size)
    }

    @Test
    fun sensorEventInfoIsInsertedUpdatedAndCleared() {
        call("insertSensorEventInfo", """{"info":{"id":"e1","eventName":"open","jsonData":"{}"}}""")
        call("insertSensorEventInfo", """{"info":{"id":"e2","eventName":"close","jsonData":"{}"}}""")
        call("updateSensorEventInfo", """{"info":{"id":"e1","eventName":"open","jsonData":"{\"n\":2}"}}""")
        // The list is sorted by id because the test does not rely on the order getAll returns.
        val events = list<SensorEventInfo>("getAllSensorEventInfo").sortedBy { it.id }
        assertEquals(listOf(SensorEventInfo("e1", "open", "{\"n\":2}"), SensorEventInfo("e2", "close", "{}")), events)

        call("deleteAllSensorEventInfo", "{}")
        assertEquals(0, list<SensorEventInfo>("getAllSensorEventInfo").size)
    }

    @Test
    fun missingInfoIsAnsweredWithAnErrorAndAnUnknownMethodGetsNoReply() {
        // A params object without "info" gets code 1 and a message that ends with the
        // missing-param text.
        val reply = call("insertSensorEventInfo", """{"other":1}""")
        assertEquals(1, reply.code)
        assertTrue(reply.message!!.endsWith("There is no param named info!"))

        // An unknown method gets no reply, and the call after it shows the service still answers.
        page.callUnanswered("xcsDatabase", "dropEverything", "{}")
        assertEquals(0, call("getAllTempInfo", "{}").code)
    }
}
