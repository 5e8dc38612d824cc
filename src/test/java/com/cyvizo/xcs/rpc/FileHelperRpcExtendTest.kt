/*
 * Exercises the xfile and ximage services through an XcsPage, posting method names with JSON-array
 * params and checking both the answers and the files left under page.root. ok returns the data of
 * a successful call, while page.call exposes the code and message for failure paths. post and
 * reply split a call so that an activity result can be delivered in between. Picker results go
 * through page.center.onCallback as IActivityResult.onActivityResult, and one test installs an
 * XCSContext image picker provider that tearDown clears. Inputs are set up and outputs verified
 * directly with java.io.
 */
package com.cyvizo.xcs.rpc

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.xcs.MBServiceXFileType
import com.cyvizo.xcs.MBServiceXImageType
import com.cyvizo.xcs.XcsPage
import com.cyvizo.xcs.common.IImagePickerProvider
import com.cyvizo.xcs.common.ImagePickerListenerProxy
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.util.FileUriUtil
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/** The "xfile" service (MBServiceXFileType → FileHelperRpcExtend) as the page calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileHelperRpcExtendTest {
    private val page = XcsPage { listOf(MBServiceXFileType(it), MBServiceXImageType(it)) }
    /**
     * Every path in these tests is built from this directory, and several answers echo it back
     * with a "localhost/" prefix.
     */
    private val root = page.root

    @After
    fun tearDown() {
        // The provider is shared state on XCSContext; clearing it keeps one test's stub picker
        // from reaching the next test.
        XCSContext.imagePickerProvider = null
    }

    private fun ok(method: String, params: String) = page.ok(method, params)

    /**
     * Parent directories are created first so setup files can sit in nested folders such as g/ or
     * cache/.
     */
    private fun file(name: String, text: String) = File(root, name).apply {
        parentFile!!.mkdirs()
        writeText(text)
    }

    @Test
    fun fileSystemReadsWritesCopiesAndDeletes() {
        val a = "$root/a.txt"
        assertEquals(true, ok("write", """["$a","hello",true]"""))
        // Paths are accepted with or without the localhost/ prefix; "hello" plus " world" gives 11
        // bytes, which statFile reports as size.
        assertEquals(true, ok("appendFileSync", """["localhost/$a"," world",false]"""))
        // The answer ends with a newline even though the file holds only the 11 bytes, so
        // read2String adds it when reading.
        assertEquals("hello world\n", ok("read2String", """["localhost/$a"]"""))
        assertEquals(true, ok("exists", """["$a"]"""))
        val stat = ok("statFile", """["$a"]""") as Map<*, *>
        assertEquals(11.0, stat["size"])
        assertEquals(true, stat["isFile"])

        // writeJSON stores the text at the path (not the path in a file named after the text)
        ok("writeJSON", """["$root/j/x.json","{\"a\":1}"]""")
        assertEquals("{\"a\":1}", File("$root/j/x.json").readText())

        ok("copyFile", """["$a","$root/b.txt"]""")
        // The digest is of the 11 bytes copied to b.txt, so it matches only when copyFile copied
        // the content unchanged.
        assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", ok("calculateMd5", """["$root/b.txt"]"""))
        // 11 + 11 = 22; the missing third path adds nothing instead of failing the call.
        assertEquals(22.0, ok("getFilesSize", """[["$a","$root/b.txt","$root/none"]]"""))
        assertTrue((ok("readdirSync", """["$root"]""") as List<*>).containsAll(listOf("a.txt", "b.txt", "j")))
        assertEquals("localhost/$root/", ok("getAppPath", "[]"))
        // buildResources resolves a name under root and answers the empty string when that folder
        // does not exist.
        assertEquals("$root/j", ok("buildResources", """["j"]"""))
        assertEquals("", ok("buildResources", """["none"]"""))

        file("g/1.gcode", "G1 X1\nM6\n")
        file("g/2.gcode", "M6 end")
        assertEquals(true, ok("combineFiles", """[["$root/g/1.gcode","$root/g/2.gcode"],"$root/g/all.gcode"]"""))
        // In the expected text the first file's lone M6 line is gone, a blank line separates the
        // two files, and every kept line ends with a newline.
        assertEquals("G1 X1\n\nM6 end\n", File("$root/g/all.gcode").readText())

        ok("copy", """["$root/g","$root/g2"]""")
        assertEquals("M6 end", File("$root/g2/2.gcode").readText())
        val temporary = ok("copyFileToTemporaryPath", """["$root/g/1.gcode"]""") as String
        // The temporary copy is answered with the localhost/ prefix, which must be stripped before
        // java.io can open it.
        assertEquals("G1 X1\nM6\n", File(temporary.removePrefix("localhost/")).readText())

        assertEquals(true, ok("delete", """["$root/b.txt"]"""))
        assertEquals(false, ok("exists", """["$root/b.txt"]"""))
        ok("emptyDirSync", """["$root/g2"]""")
        assertEquals(0, File("$root/g2").list()!!.size)
        ok("removeSync", """["$root/j"]""")
        assertFalse(File("$root/j").exists())
        // The first parameter is empty and the second is relative to root, so this removes $root/g
        // together with its files.
        assertEquals(true, ok("deleteDictory", """["","/g"]"""))
        assertFalse(File("$root/g/1.gcode").exists())
    }

    @Test
    fun fileSystemErrorsAreAnswered() {
        // A missing file reads as the empty string, not an error code. deleteDictory, by contrast,
        // answers -1 both for a missing folder and for a plain file, and an unknown method gets
        // code 1.
        assertEquals("", ok("read2String", """["$root/missing.txt"]"""))
        val noFolder = page.call("deleteDictory", """["","/missing"]""")
        assertEquals(-1, noFolder.code)
        file("plain.txt", "x")
        assertEquals(-1, page.call("deleteDictory", """["","/plain.txt"]""").code)
        val unknown = page.call("noSuchMethod", "[]")
        assertEquals(1, unknown.code)
    }

    @Test
    fun archivesUnpackToTheSameBytes() {
        val bytes = ByteArray(5000) { (it * 7).toByte() }
        File(root, "src/sub").mkdirs()
        File(root, "src/sub/data.bin").writeBytes(bytes)
        File(root, "src/top.txt").writeText("top")

        // createZipFile packs src recursively. unzipFile answers its target, keeps the sub/ folder
        // layout and deletes the zip once it has unpacked it.
        assertEquals(true, ok("createZipFile", """["$root/src","$root/out.zip"]"""))
        val target = ok("unzipFile", """["$root/out.zip","$root/unzipped"]""")
        assertEquals("$root/unzipped", target)
        assertArrayEquals(bytes, File(root, "unzipped/sub/data.bin").readBytes())
        assertEquals("top", File(root, "unzipped/top.txt").readText())
        assertFalse(File(root, "out.zip").exists())

        // zipFiles stores entries by bare file name, so sub/data.bin appears as data.bin.
        assertEquals(true, ok("zipFiles", """[["$root/src/top.txt","$root/src/sub/data.bin"],"$root/two.zip"]"""))
        ZipFile("$root/two.zip").use { zip ->
            assertEquals(setOf("top.txt", "data.bin"), zip.entries().toList().map { it.name }.toSet())
        }
        assertEquals(true, ok("createTarFile", """[["$root/src/top.txt"],"$root/src.tar"]"""))
        assertTrue(File(root, "src.tar").length() > 0)

        val tgz = File(root, "pack.tar.gz")
        // The .tar.gz is built here with commons-compress, so unzipGzToDir is checked against a
        // known layout: dir/data.bin must come back byte for byte.
        TarArchiveOutputStream(GZIPOutputStream(tgz.outputStream())).use { tar ->
            val entry = TarArchiveEntry("dir/data.bin")
            entry.size = bytes.size.toLong()
            tar.putArchiveEntry(entry)
            tar.write(bytes)
            tar.closeArchiveEntry()
        }
        assertEquals(true, ok("unzipGzToDir", """["$root/pack.tar.gz","$root/tgz"]"""))
        assertArrayEquals(bytes, File(root, "tgz/dir/data.bin").readBytes())

        file("bad.zip", "not a zip")
        // Unreadable archives answer -1001, and unlike in the success case the zip is left in
        // place.
        assertEquals(-1001, page.call("unzipFile", """["$root/bad.zip","$root/bad"]""").code)
        assertTrue("an archive that fails to unpack is kept", File(root, "bad.zip").exists())
        file("bad.tar.gz", "not gz")
        assertEquals(-1001, page.call("unzipGzToDir", """["$root/bad.tar.gz","$root/bad2"]""").code)
    }

    @Test
    fun projectLibrarySavesListsRenamesCopiesAndDeletes() {
        file("cache/t.xcs", "{\"canvas\":1}")
        // saveXCS copies the temp file to project/<fileId>.xcs and answers the new id together
        // with the given name and appendExt.
        val saved = ok("saveXCS", """["Mug","$root/cache/t.xcs","","","ext1","none"]""") as Map<*, *>
        val id = saved["fileId"] as String
        assertEquals("Mug", saved["fileName"])
        assertEquals("ext1", saved["appendExt"])
        assertEquals("{\"canvas\":1}", File("$root/project/$id.xcs").readText())
        assertEquals(listOf(id), (ok("getAllXcsFile", "[]") as List<*>).map { (it as Map<*, *>)["fileId"] })

        assertEquals(true, ok("renameXCS", """["$id","Cup"]"""))
        assertEquals("Cup", (ok("getXcsFileInfo", """["$id"]""") as Map<*, *>)["fileName"])
        assertEquals(true, ok("shareXCS", """["$id"]"""))
        @Suppress("DEPRECATION")
        val shared = shadowOf(page.activity).nextStartedActivity.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("{\"canvas\":1}", page.activity.contentResolver.openInputStream(shared)!!.reader().readText())
        assertEquals(true, ok("copyXCS", """["$id"]"""))
        val all = (ok("getAllXcsFile", "[]") as List<*>).map { it as Map<*, *> }
        // copyXCS keeps the name, so both entries are called Cup.
        assertEquals(listOf("Cup", "Cup"), all.map { it["fileName"] })

        file("in/imported.xcs", "{}")
        val imported = ok("importXCS", """["","$root/in/imported.xcs"]""") as Map<*, *>
        // The imported file's name without its .xcs extension becomes the project name, bringing
        // the count to three.
        assertEquals("imported", imported["fileName"])
        assertEquals(3, (ok("getAllXcsFile", "[]") as List<*>).size)

        assertEquals(true, ok("deleteXCS", """["$id"]"""))
        assertFalse(File("$root/project/$id.xcs").exists())
        assertEquals(2, (ok("getAllXcsFile", "[]") as List<*>).size)
        // an unknown id: no project, and the page is told so
        assertEquals(emptyMap<Any, Any>(), ok("getXcsFileInfo", """["42"]"""))
        // For an unknown id, rename and copy answer false instead of an error code, while shareXCS
        // fails with a message.
        assertEquals(false, ok("renameXCS", """["42","x"]"""))
        assertEquals(false, ok("copyXCS", """["42"]"""))
        assertNotEquals("", page.call("shareXCS", """["42"]""").message ?: "")
        // a save whose temp file is missing gets one answer, the error, and records nothing
        val missing = page.post("saveXCS", """["Lost","$root/cache/none.xcs","","","","none"]""")
        assertEquals("保存文件失败", page.reply(missing).message)
        // The pause gives any second, late answer time to arrive before the replies for that id
        // are counted; exactly one must exist.
        Thread.sleep(300)
        assertEquals(1, page.responses.count { it.id == missing })
        assertEquals(2, (ok("getAllXcsFile", "[]") as List<*>).size)
    }

    @Test
    fun autosaveDraftIsKeptReadAndDeleted() {
        assertEquals(false, ok("isTmpExists", "[]"))
        file("cache/auto.xcs", "draft")
        // The draft is stored as tmpproject/Untitled whatever name is given; Plate is kept only as
        // fileName in the info, whose fileId is "-1".
        assertEquals("Untitled", ok("autoSave2Tmp", """["$root/cache/auto.xcs","","Plate"]"""))
        assertEquals(true, ok("isTmpExists", "[]"))
        val info = ok("getTmpProjectInfo", "[]") as Map<*, *>
        assertEquals("-1", info["fileId"])
        assertEquals("Plate", info["fileName"])
        assertEquals("localhost/$root/tmpproject/Untitled", info["filePath"])
        assertEquals(info["filePath"], ok("getTmpProjectPath", "[]"))
        assertEquals("draft", File("$root/tmpproject/Untitled").readText())
        assertEquals(true, ok("deleteTmp", "[]"))
        assertEquals(false, ok("isTmpExists", "[]"))
        assertEquals(emptyMap<Any, Any>(), ok("getTmpProjectInfo", "[]"))
    }

    @Test
    fun multiCanvasTempProjectsAndShots() {
        file("cache/m.xcs", "multi")
        // The file is copied to temp_project/<tempFileId>.xcs, and the eighth parameter is stored
        // verbatim as powerInfo.
        val saved = ok("saveTempXCS", """["Sign","$root/cache/m.xcs","0","","e","i","-1","{\"p\":30}"]""") as Map<*, *>
        val tempId = saved["tempFileId"] as String
        assertEquals("{\"p\":30}", saved["powerInfo"])
        assertEquals("multi", File("$root/temp_project/$tempId.xcs").readText())
        assertEquals(listOf(tempId), (ok("getAllTempXcsFile", "[]") as List<*>).map { (it as Map<*, *>)["tempFileId"] })

        // Finding the temp id, updateTempXcsInfo rewrites fileId, name and powerInfo and answers
        // 1; an unknown id such as "1" gets 0.
        assertEquals(1.0, ok("updateTempXcsInfo", """["$tempId","77","Board","e2","i2","{\"p\":50}"]"""))
        val updated = (ok("getAllTempXcsFile", "[]") as List<*>).single() as Map<*, *>
        assertEquals("77", updated["fileId"])
        assertEquals("Board", updated["fileName"])
        assertEquals("{\"p\":50}", updated["powerInfo"])
        assertEquals(0.0, ok("updateTempXcsInfo", """["1","77","B","e","i"]"""))

        file("cache/shot.jpg", "jpg")
        val shot = ok("saveMultiCanvasShotImg", """["$tempId","5","$root/cache/shot.jpg"]""")
        // Shots are stored as multi_canvas_image/<tempId>/<index>.jpg and answered with the
        // localhost/ prefix.
        assertEquals("localhost/$root/multi_canvas_image/$tempId/5.jpg", shot)
        assertEquals(shot, ok("getMultiCanvasShotImgPath", """["$tempId","5"]"""))
        assertEquals("jpg", File("$root/multi_canvas_image/$tempId/5.jpg").readText())
        assertEquals(true, ok("deleteMultiCanvasShotImg", """["$tempId","5"]"""))
        assertFalse(File("$root/multi_canvas_image/$tempId/5.jpg").exists())

        assertEquals(true, ok("deleteTempXCS", """["$tempId"]"""))
        assertFalse(File("$root/temp_project/$tempId.xcs").exists())
        // An empty id answers false.
        assertEquals(false, ok("deleteTempXCS", """[""]"""))
        // This second save gives deleteAllTempXcsFile a record to remove; it answers 1 and leaves
        // the list empty.
        ok("saveTempXCS", """["S","$root/cache/shot.jpg","0","","e","i","-1"]""")
        assertEquals(1.0, ok("deleteAllTempXcsFile", "[]"))
        assertEquals(0, (ok("getAllTempXcsFile", "[]") as List<*>).size)
    }

    @Test
    fun pickedImageComesBackAsActivityResult() {
        // The post stays open while the picker activity is started; the reply comes only after
        // activityResult delivers the outcome.
        val id = page.post("openDialog", """[{"type":1}]""")
        val started = startedForResult()
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        val picked = File(page.activity.cacheDir, "pic/photo.png").apply { parentFile!!.mkdirs(); writeBytes(png()) }
        val uri = FileUriUtil.getUri(page.activity, picked)
        activityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        // The picked uri is answered as /localhost/<uri> with ?xcstest.png appended.
        assertEquals("/localhost/$uri?xcstest.png", page.reply(id).data)

        // a cancelled pick is answered with nothing
        val cancelled = page.post("openDialog", """[{"type":1}]""")
        // Each picker kind has its own request code: 100 for this image pick, 130 for project
        // files and 160 for the multi-select, and each result below is sent with the code its
        // picker was started with.
        assertEquals(100, startedForResult().requestCode)
        activityResult(100, Activity.RESULT_CANCELED, null)
        assertEquals(emptyMap<Any, Any>(), page.reply(cancelled).data)

        // a project picked from the system's files (type 3) is copied into the app
        val xcs = File(page.activity.cacheDir, "pic/plate.xcs").apply { writeText("{\"p\":1}") }
        val project = page.post("openDialog", """[{"type":3}]""")
        assertEquals(130, startedForResult().requestCode)
        activityResult(130, Activity.RESULT_OK, Intent().setData(FileUriUtil.getUri(page.activity, xcs)))
        val copy = File((page.reply(project).data as String).removePrefix("localhost"))
        assertEquals("{\"p\":1}", copy.readText())
        // The answer points at a copy inside the app, not at the picked file itself.
        assertNotEquals(xcs.canonicalPath, copy.canonicalPath)

        // several files picked at once
        val multi = page.post("selectPhotoFromSystem", "[]")
        val chooser = startedForResult()
        assertEquals(160, chooser.requestCode)
        activityResult(160, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf("/localhost/$uri?xcstest.png"), page.reply(multi).data)
        // another service's result (the camera page, 140) is not an answer to the picker
        activityResult(140, Activity.RESULT_OK, Intent())
        // The wait gives any stray reply to the 140 result time to arrive before the replies are
        // counted.
        Thread.sleep(300)
        assertEquals(1, page.responses.count { it.id == multi })
    }

    @Test
    fun imagePickerAnswersWithPathBase64OrCancel() {
        val picked = File(page.activity.cacheDir, "pic/photo.png").apply { parentFile!!.mkdirs(); writeBytes(png()) }
        val uri = FileUriUtil.getUri(page.activity, picked)
        // The lambda is mutable so each stage of the test can change how the stub picker answers
        // the listener.
        var pick: (ImagePickerListenerProxy) -> Unit = { it.onImageSelected(uri) }
        XCSContext.imagePickerProvider = object : IImagePickerProvider {
            override fun showImagePicker(activity: FragmentActivity, listener: ImagePickerListenerProxy) = pick(listener)
        }
        assertEquals("/localhost/$uri?xcstest.png", ok("selectPhoto", "[]"))
        // a file uri: closing a provider's stream fails on this JVM (java.io not opened to Robolectric)
        pick = { it.onCameraImageCaptured(Uri.fromFile(picked)) }
        // A camera capture comes back as a JPEG data URL.
        val base64 = ok("selectPhotoConvertBase64", "[]") as String
        assertTrue(base64.startsWith("data:image/jpeg;base64,"))
        assertTrue(Base64.decode(base64.substringAfter(","), Base64.DEFAULT).isNotEmpty())
        pick = { it.onSelectCanceled() }
        // A cancelled selection answers code -1.
        assertEquals(-1, page.call("selectPhoto", "[]").code)
    }

    @Test
    fun imageUtilitiesSaveCompressAndResize() {
        val base64 = Base64.encodeToString(png(), Base64.NO_WRAP)
        File(root, "img").mkdirs()
        // The data URL's base64 is written out as raw bytes identical to the PNG.
        assertEquals(true, ok("saveImage", """["$root/img/s.png","data:image/png;base64,$base64"]"""))
        assertArrayEquals(png(), File("$root/img/s.png").readBytes())
        val size = ok("getImagePixelSize", """["$root/img/s.png"]""") as Map<*, *>
        assertEquals(40.0, size["width"])
        assertEquals(20.0, size["height"])
        assertEquals("localhost/$root/img/c.jpg", ok("compressImage", """["$root/img/s.png","$root/img/c.jpg",0.5]"""))
        assertTrue(File("$root/img/c.jpg").length() > 0)
        assertEquals(true, ok("resizeAndSaveImage", """["$root/img/s.png","$root/img/r.jpg",10,10]"""))
        assertTrue(File("$root/img/r.jpg").length() > 0)
        // the middle third of the first image, the second drawn over it, five times the size
        assertEquals("localhost/$root/img/p.jpg", ok("processImages", """["$root/img/s.png","$root/img/s.png","$root/img/p.jpg",20,10,13,6]"""))
        // The 20×10 crop scaled by five gives 100×50.
        assertEquals(mapOf("width" to 100.0, "height" to 50.0), ok("getImagePixelSize", """["$root/img/p.jpg"]"""))
        // An image that cannot be read answers code 1.
        assertEquals(1, page.call("getImagePixelSize", """["$root/none.png"]""").code)
        assertEquals(true, ok("saveImageToAlbum", """["/localhost/$root/img/s.png"]"""))
        // One MediaStore insert is recorded, typed image/jpeg even though the source is a PNG.
        assertEquals("image/jpeg", shadowOf(page.activity.contentResolver).insertStatements.single().contentValues
            .getAsString(MediaStore.Images.Media.MIME_TYPE))

        // ximage: a picture within the size limit is answered as it is; a gallery picture is removed
        val optimized = page.ok("imageOptimize", """["/localhost/$root/img/s.png?xcstest.png",0]""", "ximage")
        // The 40×20 image comes back with its own path and its size as w and h.
        assertEquals(mapOf("picData" to mapOf("w" to 40.0, "h" to 20.0), "path" to "/localhost/$root/img/s.png?xcstest.png"), optimized)
        val album = page.activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        assertEquals(true, page.ok("imageDel", """["/localhost/$album?xcstest.jpg"]""", "ximage"))
        // The gallery uri inside the /localhost/ wrapper is the one deleted.
        assertEquals(album, shadowOf(page.activity.contentResolver).deletedUris.single())
    }

    @Test
    fun shareFileHandsAContentUriToTheSystem() {
        val doc = File(page.activity.cacheDir, "share/doc.txt").apply { parentFile!!.mkdirs(); writeText("doc") }
        assertEquals(true, ok("shareFile", """["localhost/${doc.path}"]"""))
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        @Suppress("DEPRECATION")
        val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is handed out under the app's file provider authority and reads back through
        // the content resolver.
        assertEquals("com.cyvizo.xcs.fileProvider", stream.authority)
        assertEquals("doc", page.activity.contentResolver.openInputStream(stream)!!.reader().readText())
    }

    private fun startedForResult(): ShadowActivity.IntentForResult {
        // Posts are not answered at once, so this waits until the picker activity has actually
        // been launched.
        page.waitUntil { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        return shadowOf(page.activity).nextStartedActivityForResult
    }

    private fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes the result to the services through the page's callback center, as
        // IActivityResult.onActivityResult with these three arguments.
        page.center.onCallback(IActivityResult::class.java, "onActivityResult", { method, service ->
            method.invoke(service, requestCode, resultCode, data)
        }, Int::class.java, Int::class.java, Intent::class.java)
    }

    /** A real 40x20 PNG, made without Android's graphics. */
    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out)
        return out.toByteArray()
    }
}
