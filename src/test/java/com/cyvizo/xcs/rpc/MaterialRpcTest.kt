/*
 * Drives the "custom-material" service through an XcsServicePage whose setup clears and
 * reinitialises the Room database before building the material service type, so each test instance
 * starts from an empty store. Materials go in as JSON written to a file, whose path is passed with
 * a "localhost" prefix. Query replies come back the same way, as a path to a served file, which
 * served() reads and turns into a list of names. The first test walks one product's materials
 * through add, use-time update, ordered reads, update, re-add and deletes; the second checks the
 * error codes for bad input.
 */
package com.cyvizo.xcs.rpc

import android.app.Application
import com.cyvizo.xcs.MBServiceMaterialType
import com.cyvizo.xcs.XcsServicePage
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.DbTestPage
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The database methods of "custom-material" (MaterialRpc) against a real Room database. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MaterialRpcTest {
    /**
     * The reset runs before initDatabase so the service type created next works on a fresh
     * database; the returned list holds the one service under test.
     */
    private val page = XcsServicePage(AppHostActivity::class.java) { act ->
        DbTestPage.resetDatabase()
        AppDatabase.initDatabase(act, true)
        listOf(MBServiceMaterialType(act))
    }
    private val dir = page.activity.getExternalFilesDir("")!!

    private fun call(method: String, params: String) = page.call("custom-material", method, params)

    /** The materials a reply names by its served file. */
    private fun served(method: String, params: String): List<String> {
        // The reply data is a URL string, and everything after "localhost" is read as a local
        // path, so "localhost/x/m.json" becomes "/x/m.json".
        val url = call(method, params).data as String
        // A reply holding a single object is wrapped in brackets so that one material and a list
        // both parse as a JSONArray.
        val json = JSONArray(File(url.substringAfter("localhost")).readText().let { if (it.startsWith("[")) it else "[$it]" })
        return (0 until json.length()).map { json.getJSONObject(it).getString("name") }
    }

    private fun add(method: String, json: String) {
        // The same file in the app's external files directory is overwritten on each call; its
        // path, prefixed with "localhost", is the only param.
        val file = File(dir, "materials.json").apply { writeText(json) }
        assertEquals("success", call(method, """["localhost${file.path}"]""").data)
    }

    @Test
    fun materialsAreAddedUsedUpdatedReadAndDeleted() {
        add("addMaterial", """[{"id":1,"name":"oak","isCustom":"official","productId":"F1","updatedAt":100},
            {"id":2,"name":"felt","isCustom":"custom","productId":"F1","updatedAt":200}]""")
        // Marking felt (id 2) as used makes the default read list felt before oak, while the read
        // with "true" as second param lists oak, felt.
        assertEquals("success", call("updateUseTime", "[2]").data)
        assertEquals(listOf("felt", "oak"), served("getMaterialByProductId", """["F1"]"""))
        assertEquals(listOf("oak", "felt"), served("getMaterialByProductId", """["F1","true"]"""))

        // Id 9 names no stored material, yet the call still answers success.
        add("updateMaterial", """[{"id":1,"name":"walnut","updatedAt":300},{"id":9,"name":"none"}]""")
        assertEquals(listOf("walnut"), served("getMaterialByMaterialId", "[1]"))
        // Only the official material is listed; its id and updatedAt come back as doubles because
        // the reply data is parsed from JSON.
        assertEquals(listOf(mapOf("id" to 1.0, "updatedAt" to 300.0)), call("getAllOfficeMaterialIdAndUpdateAt", """["official"]""").data)
        // adding a stored id updates it
        add("addMaterial", """[{"id":2,"name":"cork","updatedAt":400}]""")
        assertEquals(listOf("cork"), served("getMaterialByMaterialId", "[2]"))

        assertEquals("success", call("deleteMaterial", "[1]").data)
        // A read of a deleted id answers code 1000 rather than an empty served list.
        assertEquals(1000, call("getMaterialByMaterialId", "[1]").code)
        // With id 1 already gone, removing the custom materials leaves nothing under product F1.
        assertEquals("success", call("deleteAllMaterial", """["custom"]""").data)
        assertEquals(emptyList<String>(), served("getMaterialByProductId", """["F1"]"""))
    }

    @Test
    fun badParamsAndUnknownMethodsAnswerErrors() {
        // Code 1 marks a rejected call: an empty param list, a path to a file that does not exist,
        // and an unknown method name.
        assertEquals(1, call("deleteMaterial", "[]").code)
        assertEquals(1, call("addMaterial", """["localhost${dir.path}/missing.json"]""").code)
        assertEquals(1, call("noSuchMethod", "[]").code)
    }
}
