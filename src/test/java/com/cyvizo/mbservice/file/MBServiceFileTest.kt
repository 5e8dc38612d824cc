/*
 * Drives the page bridge's "file" service through Page against a temporary folder and checks both
 * the replies and the files on disk. One test chains mkdir, listDir, md5, copy, rename, info, zip
 * and unzip, with each step reading what the one before it left. The other tests cover assets,
 * byte writes from page JSON, the system file picker answered through the host's activity-result
 * callback, sharing through a content URI, and error replies with code 1.
 */
package com.cyvizo.mbservice.file

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbservice.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MBServiceFileTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Built on first use inside a test method, so it exists only once the test's Android
     * environment is set up.
     */
    private val page by lazy { Page(MBServiceFileType()) }

    private fun call(method: String, params: String) = page.call("file", method, params)

    @Test
    fun fileOperationsAnswerThePage() {
        val root = tmp.root.absolutePath
        // mkdir creates both a and b at once, since neither exists under the fresh temporary root.
        assertEquals(true, call("mkdir", """{"dirPath":"$root/a/b"}""").data)
        val src = File(root, "a/b/hello.txt").apply { writeText("hello page") }
        assertEquals(true, call("exists", """{"filePath":"${src.path}"}""").data)
        assertEquals(false, call("exists", """{"filePath":"$root/none"}""").data)

        val listed = call("listDir", """{"path":"$root/a/b"}""").data as List<*>
        assertEquals(1, listed.size)
        // The entry type is not asserted; serializing the list with Gson only checks that the file
        // name appears somewhere.
        assertTrue(com.google.gson.Gson().toJson(listed).contains("hello.txt"))

        // Lowercase hex with two digits per byte; the service's md5 must match this exact format
        // to be equal.
        val md5 = MessageDigest.getInstance("MD5").digest("hello page".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(md5, call("md5", """{"filePath":"${src.path}"}""").data)

        // The destination folder c does not exist yet, so copyFile must create its parent.
        assertEquals(true, call("copyFile", """{"filePath":"${src.path}","destPath":"$root/c/copy.txt"}""").data)
        assertEquals("hello page", File(root, "c/copy.txt").readText())
        // rename takes only the new name, and the file stays in its folder: c/copy.txt becomes
        // c/renamed.txt.
        call("rename", """{"oldPath":"$root/c/copy.txt","fileName":"renamed.txt"}""")
        assertTrue(File(root, "c/renamed.txt").exists())

        val info = call("fileInfo", """{"path":"$root/c/renamed.txt"}""")
        assertEquals(0, info.code)
        // "hello page" is 10 bytes, so the serialized info must hold "size":10.
        assertTrue(com.google.gson.Gson().toJson(info.data).contains("\"size\":10"))

        assertEquals(true, call("compressFile", """{"filePath":"$root/a","zipPath":"$root/out.zip"}""").data)
        // Compressing folder a keeps the folder's own name in entry paths, giving a/b/hello.txt
        // rather than b/hello.txt.
        ZipFile(File(root, "out.zip")).use { assertTrue(it.getEntry("a/b/hello.txt") != null) }
        assertTrue(page.events.any { it.service == "file" && it.method == "compressProgress" })

        assertEquals(true, call("uncompressFile", """{"filePath":"$root/out.zip","extractPath":"$root/x"}""").data)
        // Extracting into x rebuilds the archive paths beneath it, so the file comes back at
        // x/a/b/hello.txt.
        assertEquals("hello page", File(root, "x/a/b/hello.txt").readText())
        assertTrue(page.events.any { it.method == "uncompressProgress" })

        assertEquals(true, call("remove", """{"path":"$root/x"}""").data)
        assertTrue(!File(root, "x").exists())
        // The base path equals the app's external files dir for an empty type.
        assertEquals(page.activity.getExternalFilesDir("")!!.path, call("getBasicLocalPath", "{}").data)
    }

    @Test
    fun assetsAreReadAndCopied() {
        val asset = "originalData/template_manifest.json"
        val text = page.activity.assets.open(asset).use { it.readBytes() }
        org.junit.Assert.assertArrayEquals(text, call("readAsset", """{"assetPath":"$asset"}""").data as ByteArray)
        // Copying the asset folder places its files directly in destPath, with no originalData
        // level, as the next line checks.
        assertEquals(true, call("copyAsset", """{"assetPath":"originalData","destPath":"${tmp.root}"}""").data)
        assertEquals(String(text), File(tmp.root, "template_manifest.json").readText())
    }

    @Test
    fun writeFileTakesTheBytesThePageSends() {
        val target = File(tmp.root, "w.bin")
        // The page sends the bytes as {"data":[...]} with signed values, so -1 stands for the byte
        // 0xFF.
        val reply = call("writeFile", """{"filePath":"${target.path}","data":{"data":[104,105,-1]}}""")
        assertEquals(0, reply.code)
        assertEquals(listOf<Byte>(104, 105, -1), target.readBytes().toList())
        assertEquals(listOf<Byte>(104, 105, -1), (call("readFile", """{"filePath":"${target.path}"}""").data as ByteArray).toList())
    }

    @Test
    fun filePickerRepliesWithTheCopiedFile() {
        val picked = File(tmp.root, "picked.txt").apply { writeText("picked") }
        // post returns the request id without waiting; the reply comes only after the picker's
        // result is handed back.
        val id = page.post("file", "openFilePicker", """{"mimeTypes":["text"],"allowMultiple":false}""")
        page.await { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // The host forwards the system's result as the fragments do.
        page.center.onCallback(IActivityResult::class.java, "onActivityResult", { m, s ->
            m.invoke(s, started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!, Intent::class.java)
        // reply blocks until the answer for this id exists; data is an array of paths to copies,
        // whose content is checked.
        val paths = page.reply(id).data as Array<*>
        assertEquals("picked", File(paths.single() as String).readText())
    }

    @Test
    fun shareFileSendsTheFileThroughTheProvider() {
        // The file lives in the external files dir, and the shared intent must carry a content URI
        // for it, not a file URI.
        val file = File(page.activity.getExternalFilesDir(null), "share.txt").apply { writeText("s") }
        assertEquals(0, call("shareFile", """{"filePath":"${file.path}"}""").code)
        val sent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
    }

    @Test
    fun errorsReachThePage() {
        val missing = call("listDir", """{"path":"${tmp.root}/missing"}""")
        // Failures are answered with code 1 and a message instead of an exception.
        assertEquals(1, missing.code)
        assertTrue(missing.message!!.contains("not exist"))
        // readFile with no filePath fails in the same way.
        assertEquals(1, call("readFile", "{}").code)
        val unknown = call("nope", "{}")
        assertTrue(unknown.message!!.contains("nope"))
        // Builds an archive whose single entry name climbs out of the extract folder with "../".
        val zipSlip = File(tmp.root, "evil.zip")
        java.util.zip.ZipOutputStream(zipSlip.outputStream()).use {
            it.putNextEntry(java.util.zip.ZipEntry("../escaped.txt")); it.write(1); it.closeEntry()
        }
        val slip = call("uncompressFile", """{"filePath":"${zipSlip.path}","extractPath":"${tmp.root}/z"}""")
        // The whole extraction fails, and nothing is written next to the extract folder.
        assertEquals(1, slip.code)
        assertTrue(!File(tmp.root, "escaped.txt").exists())
    }
}
