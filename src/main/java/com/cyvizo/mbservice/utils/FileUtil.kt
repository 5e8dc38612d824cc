/*
 * Gathers static helpers for Android file work: resolving app and storage folders, creating,
 * writing, reading, listing, renaming, copying and deleting files, zipping and unzipping from disk
 * or assets, and reading or copying content Uris. Most methods build a path by joining a folder
 * and a name with File.separator, and the write methods create missing parent folders through
 * createFile and createDirs before opening a stream. Both unzip methods read the archive twice,
 * first to count file entries, then to extract while reporting progress, and each entry goes
 * through entryFile so nothing lands outside the destination. The object holds no state beyond the
 * log tag.
 */
package com.cyvizo.mbservice.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object FileUtil {

    private const val TAG = "FileUtil"

    /**
     * 获取 sdcard 目录路径
     */
    fun getSDRootPath(): String {
        return Environment.getExternalStorageDirectory().absolutePath?:""
    }

    /**
     * 获取 sandbox 目录路径
     */
    fun getSDAppFilesPath(context: Context): String {
        // getExternalFilesDir returns null when shared storage is not available, so callers get an
        // empty string in that case; passing "" asks for the app-specific root rather than a typed
        // subfolder.
        return context.getExternalFilesDir("")?.absolutePath?:""
    }

    /**
     * 获取appfilePath
     */
    fun getAppRootFile(context: Context): File? {
        // Same folder as getSDAppFilesPath, but as a File, and null when storage is unavailable.
        return context.getExternalFilesDir("")
    }

    //internalPath
    fun getInternalPath(): String {
        return Environment.getDataDirectory().absolutePath?:""
    }

    //internalAppPath
    fun getInternalAppPath(context: Context): String {
        return context.filesDir.absolutePath
    }

    /**
     * 在指定目录下创建文件
     */
    fun createFile(path: String, fileName: String) {
        val file = File(path + File.separator + fileName)
        // The folder is created first because createNewFile throws when the parent directory is
        // missing.
        createDirs(path)
        if (!file.exists()) file.createNewFile()
    }

    fun createFile(path: String) {
        // The folder part computed by folder() is created before createNewFile, for the same
        // missing-parent reason as the two-argument overload.
        val folder = folder(path)
        val file = File(path)
        FileUtil.createDirs(folder)
        if (!file.exists()) file.createNewFile()
    }

    /**
     * 创建目录
     */
    fun createDirs(folder: String) {
        val file = File(folder)
        if (!file.exists()) file.mkdirs()
    }

    /**
     * 删除指定文件
     */
    fun deleteFile(filePath: String) {
        deleteFileOrDir(File(filePath))
    }

    /**
     * 删除文件或目录
     */
    fun deleteFileOrDir(file: File) {
        // Files are deleted directly; directories are emptied depth-first, because File.delete
        // fails on a non-empty directory. A null listFiles result skips the children and still
        // attempts the delete.
        if (!file.exists()) return
        if (file.isFile) {
            file.delete()
            return
        }
        file.listFiles()?.forEach { child ->
            deleteFileOrDir(child)
        }
        file.delete()
    }

    /**
     * 将内容写到指定文件中
     * isRewrite ：true表示覆盖写入； false表示追加写入
     */
    fun writeFileR(content: String, path: String, fileName: String, isRewrite: Boolean = true) {
        val file = File(path + File.separator + fileName)
        if (!file.exists()) createFile(path, fileName)
        val randomAccessFile = RandomAccessFile(file, "rw")
        // Overwrite mode resizes the file and writes from offset 0; append mode seeks to the
        // current end, so with a 10-byte file the new bytes start at offset 10.
        randomAccessFile.use {
            if (isRewrite) { //覆盖模式
                randomAccessFile.setLength(content.length.toLong())
                randomAccessFile.seek(0)
            } else { //追加模式
                randomAccessFile.seek(randomAccessFile.length())
            }
            randomAccessFile.write(content.toByteArray())
        }
    }

    /**
     * 读取指定文件内容
     */
    fun readFileRA(path: String, fileName: String): String {
        val file = File(path + File.separator + fileName)
        if (!file.exists()) return ""
        val stringBuilder = StringBuilder()
        val randomAccessFile = RandomAccessFile(file, "rw")
        randomAccessFile.use {
            //从文件的起始位置开始读取
            randomAccessFile.seek(0)
            // The whole file is read into one array sized from its length, so an empty file yields
            // a zero-length array and an empty string.
            val bytes = ByteArray(randomAccessFile.length().toInt())
            if (randomAccessFile.read(bytes) != -1) {
                stringBuilder.append(String(bytes, Charsets.UTF_8))
            }
        }
        return stringBuilder.toString()
    }

    /**
     * 读取指定文件内容
     */
    fun readFileIS(path: String, name: String): String {
        val file = File(path + File.separator, name)
        if (!file.exists()) return ""
        val content = StringBuilder()
        BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { br ->
            var line: String?
            while (br.readLine().also { line = it } != null) {
                // Every line gets "\n" appended, so non-empty output always ends in a newline and
                // "\r\n" endings come back as "\n", e.g. "a\r\nb" reads as "a\nb\n".
                content.append(line).append("\n")
            }
        }
        return content.toString()
    }

    /**
     * 将内容写到指定文件中 isAppend:ture表示追加，false表示覆盖源文件
     */
    fun writeFileO(content: String?, path: String, fileName: String, isAppend: Boolean = false) {
        var file = File(path + File.separator + fileName)
        if (!file.exists()) createFile(path, fileName)
        // With isAppend false the stream truncates the existing file before writing; text is
        // always encoded as UTF-8.
        FileOutputStream(file, isAppend).use {
            OutputStreamWriter(it, Charsets.UTF_8).use { stream -> stream.write(content) }
        }
    }

    /**
     * 指定目录下所有文件，按修改日期降序
     */
    fun listFilePath(rootPath: String, prefix: String = ""): ArrayList<String> {
        val file = File(rootPath)
        val paths = ArrayList<String>()
        if (!file.exists()) return paths
        val files = file.listFiles()
        if (files != null) {
            // Sorts newest first: with f1 modified at 100 and f2 at 200 the diff is 100, so 1 puts
            // f1 after f2. Mapping the Long difference to its sign avoids overflowing an Int
            // comparator result.
            files.sortWith { f1, f2 ->
                val diff = f2.lastModified() - f1.lastModified()
                if (diff > 0) 1
                else if (diff == 0L) 0
                else -1
            }
            for (subFile in files) {
                var path = subFile.absolutePath
                if (!TextUtils.isEmpty(prefix)) {
                    // The prefix is joined to an absolute path, so prefix "x" and "/a/b.txt" give
                    // "x//a/b.txt".
                    path = prefix + File.separator + path
                }
                // Only plain files are collected; subdirectories are neither listed nor descended
                // into.
                if (subFile.isFile) {
                    paths.add(path)
                }
            }
        }
        return paths
    }

    /**
     * 清空指定目录
     */
    fun emptyDir(path: String) {
        // Deletes the whole tree and recreates the folder empty, so anything inside is lost, not
        // just files.
        deleteFile(path)
        createDirs(path)
    }

    /**
     * 文件重命名
     */
    fun renameFile(filePath: String, newName: String): Boolean {
        val file = File(filePath)
        if (!file.exists()) throw RuntimeException("File dose not exist!")
        val parentPath = file.parent ?: ""
        // The target comes from getUnRepeatFile, so a taken name gets a numeric suffix; the result
        // is whatever renameTo reports.
        return file.renameTo(FileUtil.getUnRepeatFile(parentPath, newName))
    }

    /**
     * 得到一个不重复的文件
     */
    fun getUnRepeatFile(folderPath: String, fileNameWithExtension: String): File {
        var file = File(folderPath + File.separator + fileNameWithExtension)
        val baseName = baseName(fileNameWithExtension)
        val extension = extension(fileNameWithExtension)
        // When the name is free it is returned as is; otherwise suffixes -1, -2 and so on are
        // tried, built from baseName and extension. If "a.txt" and "a-1.txt" exist the result is
        // "a-2.txt"; with no extension no dot is added.
        if (file.exists()) {
            for (i in 1 until Int.MAX_VALUE) {
                file = File(
                    folderPath + File.separator + baseName + '-' + i +
                            (if (extension.isNotEmpty()) ".$extension" else "")
                )
                if (!file.exists()) {
                    break
                }
            }
        }
        return file
    }

    /**
     * 解压文件
     */
    fun unzipFile(zipFilePath: String, destinationFolderPath: String, onProgress: ((Float) -> Unit)? = null) {
        val file = File(zipFilePath)
        val destinationFolder = File(destinationFolderPath)
        if (!file.exists()) throw RuntimeException("Zip file does not exist")
        if (!file.isFile) throw RuntimeException("Zip file is not a file")
        // mkdir creates only the last level, so the destination's parent must already exist.
        if (!destinationFolder.exists()) destinationFolder.mkdir()
        // First pass counts only non-directory entries, giving the denominator for the progress
        // fraction.
        var fileCount = 0f //文件数目
        ZipInputStream(FileInputStream(file)).use {
            do {
                val zipEntry = it.nextEntry ?: break
                if (!zipEntry.isDirectory) fileCount++
                it.closeEntry()
            } while (true)
        }
        var progress = 0f //进度
        // Second pass on a fresh stream, since a ZipInputStream cannot be rewound. entryFile
        // throws on an escaping entry, leaving earlier entries already written.
        ZipInputStream(FileInputStream(file)).use {
            do {
                val zipEntry = it.nextEntry ?: break
                val outputFile = entryFile(destinationFolder, zipEntry.name)
                if (zipEntry.isDirectory) {
                    outputFile.mkdirs()
                } else {
                    // Parents are created because an archive can list a file without a separate
                    // entry for its folder.
                    outputFile.parentFile?.mkdirs()
                    FileOutputStream(outputFile).use { output ->
                        var len = 0
                        val buffer = ByteArray(1024)
                        do {
                            // read returns -1 at the end of the current entry, which ends this
                            // file's copy loop.
                            len = it.read(buffer)
                            if (len <= 0) break
                            output.write(buffer, 0, len)
                        } while (true)
                    }
                    // Reported only for files: with 4 files the callbacks receive 0.25, 0.5, 0.75
                    // and 1.0.
                    if (onProgress != null) onProgress(++progress / fileCount)
                }
                it.closeEntry()
            } while (true)
        }
    }

    /**
     * 从assets解压到指定目录
     */
    fun unzipAssets(context: Context, zipFilePath: String, destinationFolderPath: String, onProgress: ((Float) -> Unit)? = null) {
        val destinationFolder = File(destinationFolderPath)
        if (!destinationFolder.exists()) destinationFolder.mkdir()
        var fileCount = 0f //文件数目
        // Same two-pass scheme as unzipFile, with the asset reopened for each pass; the asset path
        // is relative to the assets root.
        context.assets.open(zipFilePath).use {
            ZipInputStream(it).use {
                do {
                    val zipEntry = it.nextEntry ?: break
                    if (!zipEntry.isDirectory) fileCount++
                    it.closeEntry()
                } while (true)
            }
        }
        var progress = 0f //进度
        context.assets.open(zipFilePath).use {
            ZipInputStream(it).use {
                do {
                    val zipEntry = it.nextEntry ?: break
                    val outputFile = entryFile(destinationFolder, zipEntry.name)
                    if (zipEntry.isDirectory) {
                        outputFile.mkdirs()
                    } else {
                        outputFile.parentFile?.mkdirs()
                        FileOutputStream(outputFile).use { output ->
                            var len: Int
                            val buffer = ByteArray(1024)
                            do {
                                len = it.read(buffer)
                                if (len <= 0) break
                                output.write(buffer, 0, len)
                            } while (true)
                        }
                        if (onProgress != null) onProgress(++progress / fileCount)
                    }
                    it.closeEntry()
                } while (true)
            }
        }
    }

    /**
     * 解压条目在目标目录下对应的文件，条目不能位于目标目录之外
     */
    private fun entryFile(destinationFolder: File, entryName: String): File {
        // canonicalPath resolves ".." and symbolic links, so an entry like "../x" resolves above
        // the base and fails the prefix test.
        val basePath = File(destinationFolder, "").canonicalPath
        val outputFile = File(destinationFolder, entryName)
        val outputPath = outputFile.canonicalPath
        // The trailing separator stops "/data/out" from accepting a sibling such as
        // "/data/outside/x"; an entry equal to the base itself is allowed.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        if (outputPath != basePath && !outputPath.startsWith(prefix)) {
            throw RuntimeException("Zip entry is outside of the destination folder: $entryName")
        }
        return outputFile
    }

    /**
     * 压缩文件
     */
    fun zipFile(sourcePath: String, zipFilePath: String, onProgress: ((Float) -> Unit)? = null) {
        val file = File(sourcePath)
        val zipFile = File(zipFilePath)
        if (!file.exists()) throw RuntimeException("Source file does not exist!")
        // Parent folders are made only when the zip does not exist yet; an existing zip is
        // overwritten by the output stream.
        if (!zipFile.exists()) zipFile.parentFile?.mkdirs()
        val zos = ZipOutputStream(FileOutputStream(zipFile))
        // Starting with an empty parent path makes the source's own name the first path segment:
        // folder "logs" holding "a.txt" becomes entry "logs/a.txt", a single file becomes an entry
        // with just its name.
        zos.use { addFileToZip(file, zos, "", onProgress) }
    }

    /**
     * 添加文件内容到压缩文件流中
     */
    private fun addFileToZip(file: File, zipOutputStream: ZipOutputStream, parentDir: String, progressCallback: ((Float) -> Unit)? = null) {
        if (file.isDirectory) {
            file.listFiles()?.forEach { child ->
                val dir = if (parentDir.isNotEmpty()) parentDir + "/" + file.name else file.name
                addFileToZip(child, zipOutputStream, dir, progressCallback)
            }
        } else {
            val fis = FileInputStream(file)
            try {
                val bytes = ByteArray(1024)
                val path = if (parentDir.isNotEmpty()) parentDir + "/" + file.name else file.name
                val zipEntry = ZipEntry(path)
                zipOutputStream.putNextEntry(zipEntry)
                var len: Int
                var count = 0f
                do {
                    len = fis.read(bytes)
                    if (len == -1) break
                    zipOutputStream.write(bytes, 0, len)
                    count += len
                    // Progress is per file, not per archive: a 3000-byte file reports about 0.34,
                    // 0.68 and 1.0, then the next file starts again near 0. An empty file reports
                    // nothing.
                    progressCallback?.invoke(count / file.length())
                } while (true)
                zipOutputStream.closeEntry()
            } finally {
                fis.close()
            }
        }
    }

    /**
     * 从assets资源目录中的assetsFile文件拷贝到指定路径的file文件中
     */
    fun copyFolderFromAssets(context: Context, rootDirFullPath: String, targetDirFullPath: String) {
        val childFileArray = context.assets.list(rootDirFullPath)
        if (childFileArray != null) {
            for (childName in childFileArray) {
                Log.d(TAG, "name-$rootDirFullPath/$childName")
                // Names containing a dot are treated as files and all others as folders, since
                // asset listings carry no type information.
                if (childName.contains(".")) {
                    val assetFilePath = "$rootDirFullPath/$childName" //文件路径
                    val targetFilePath = "$targetDirFullPath/$childName" //存储路径
                    // Only subfolders are created here, so targetDirFullPath itself must already
                    // exist for top-level files.
                    copyFileFromAssets(context, assetFilePath, targetFilePath)
                } else {
                    val folderPath = "$rootDirFullPath/$childName" //目录路径
                    val targetFolderPath = "$targetDirFullPath/$childName" //存储路径
                    File(targetFolderPath).mkdirs()
                    copyFolderFromAssets(context, folderPath, targetFolderPath)
                }
            }
        }
    }

    /**
     * 拷贝文件或文件夹
     */
    fun copyFileOrFolder(sourceFilePath: String, targetFilePath: String) {
        val file = File(sourceFilePath)
        if (!file.exists()) throw  Exception("Source file does not exist");
        if (file.isFile) {
            copyFile(sourceFilePath, targetFilePath)
        } else {
            File(targetFilePath).mkdirs()
            val files = file.listFiles()
            if (files != null) {
                for (f in files) {
                    val source = f.absolutePath
                    // The target name is the last "/" segment of the child's absolute path, i.e.
                    // its own name.
                    val target = targetFilePath + "/" + source.split("/").last()
                    println(target)
                    copyFileOrFolder(source, target)
                }
            }
        }
    }

    /**
     * 拷贝具体文件
     */
    private fun copyFileFromAssets(context: Context, assetsFilePath: String, targetFileFullPath: String) {
        context.assets.open(assetsFilePath)
            .use { inputStream ->
                FileOutputStream(File(targetFileFullPath))
                    .use { outputStream ->
                        val buffer = ByteArray(1024)
                        var len: Int
                        do {
                            len = inputStream.read(buffer)
                            if (len == -1) break
                            outputStream.write(buffer, 0, len)
                        } while (true)
                        // Flushed explicitly before use closes the stream.
                        outputStream.flush()
                    }
            }
    }

    /**
     * 读取文件中字节
     */
    fun readFile(file: File): ByteArray {
        if (!file.exists()) throw RuntimeException("File \"${file.absolutePath}\" dose not exist!")
        if (!file.isFile) throw RuntimeException("File is not a File!")
        // Reads the whole file into memory in 1024-byte chunks and returns the collected bytes.
        return FileInputStream(file).use { input ->
            val stream = ByteArrayOutputStream()
            stream.use {
                var len: Int = 0
                val buffer = ByteArray(1024)
                do {
                    len = input.read(buffer)
                    if (len == -1) break
                    stream.write(buffer, 0, len)
                } while (true)
                stream.toByteArray()
            }
        }
    }

    /**
     * 读取文件uri中所有字节
     */
    fun readBytesFromUri(context: Context, uri: Uri?): ByteArray? {
        val contentResolver = context.contentResolver
        // A null uri throws at the !!; when the resolver returns no stream the result is null.
        return contentResolver.openInputStream(uri!!)?.use {
            it.readBytes()
        }
    }

    /**
     * 由uri获得文件名
     */
    fun getFileNameFromUri(context: Context, uri: Uri?): String? {
        val contentResolver = context.contentResolver
        var fileName: String? = null
        // The cursor may be null or empty, in which case null is returned; only the first row's
        // display name is read.
        contentResolver.query(uri!!, null, null, null, null).use {
            if (it?.moveToFirst() == true) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                fileName = it.getString(nameIndex)
            }
        }
        return fileName
    }

    /**
     * 将文件拷贝到destPath路径下
     */
    fun copyFile(filePath: String, destPath: String) {
        val destFile = File(destPath)

        //创建目录，File.mkdirs()即创建所有没有的文件目录
        val destParentFolder = folder(destPath) //dest父目录
        val destParent = File(destParentFolder)
        if (!destParent.exists()) destParent.mkdirs() //dest父目录
        // The parent folder and an empty target are created first; the output stream then
        // truncates any existing content.
        if (!destFile.exists()) destFile.createNewFile() //dest目标文件

        FileInputStream(filePath).use { input ->
            FileOutputStream(destFile).use { output ->
                var len: Int
                val buffer = ByteArray(1024)
                do {
                    len = input.read(buffer)
                    if (len <= 0) break
                    output.write(buffer, 0, len)
                } while (true)
            }
        }
    }

    /**
     * 将Uri对应的文件拷贝到internal路径
     */
    fun copyFileToInternalPath(activity: Activity, uri: Uri?, dir: String): String {
        // An empty string signals failure, both for a null uri and for a failed copy.
        if (uri == null) return ""
        val assetPath = "${getInternalAppPath(activity)}/$dir/" //资源目录
        val folder = File(assetPath)
        if (!folder.exists()) folder.mkdirs()
        val fileName = getFileNameFromUri(activity, uri)
        // File(...).name keeps only the last path segment of the display name, e.g. "a/b.pdf"
        // gives "b.pdf", and getUnRepeatFile avoids overwriting an earlier copy.
        val file = getUnRepeatFile(assetPath, File(fileName ?: "").name) //模型文件路径, 利用appfile机制
        try {
            activity.contentResolver.openInputStream(uri).use { input ->
                FileOutputStream(file).use { output ->
                    var len: Int
                    val buffer = ByteArray(1024)
                    do {
                        // A null input stream makes !! throw, which lands in the catch below like
                        // any other copy error.
                        len = input!!.read(buffer)
                        if (len == -1) break
                        output.write(buffer, 0, len)
                    } while (true)
                    output.flush()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The partial file is removed so a failed copy leaves nothing behind.
            file.delete()
            return ""
        }

        return file.absolutePath
    }

    private fun getFilePathFromUri(activity: Activity, uri: Uri): String? {
        // For document Uris the id is split on ":". A "primary:Download/a.txt" id maps to the
        // storage root plus "/Download/a.txt"; any other id uses its second part as an _id lookup
        // in the MediaStore files table. Non-document Uris are queried for the data column
        // directly. Null means no row or no cursor.
        val isDocumentUri = DocumentsContract.isDocumentUri(activity, uri)
        if (isDocumentUri) {
            val docId = DocumentsContract.getDocumentId(uri)
            val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if ("primary".equals(split[0], ignoreCase = true)) {
                return "${FileUtil.getSDRootPath()}/${split[1]}"
            } else {
                val contentUri = MediaStore.Files.getContentUri("external")
                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])
                val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
                val cursor = activity.contentResolver.query(contentUri, projection, selection, selectionArgs, null)
                cursor?.use {
                    return if (it.moveToFirst()) {
                        val columnIndex = it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                        it.getString(columnIndex)
                    } else {
                        null
                    }
                }
            }
        } else {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = activity.contentResolver.query(uri, projection, null, null, null)
            cursor?.use {
                return if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    it.getString(columnIndex)
                } else {
                    null
                }
            }
        }
        return null
    }

    /**
     * 获取文件的FileProvider Uri
     */
    fun getUri(context: Context, file: File): Uri {
        // The authority is the package name plus ".fileProvider" and must match the provider
        // declared for the app; getUriForFile throws IllegalArgumentException for files outside
        // that provider's configured paths.
        return FileProvider.getUriForFile(context, context.packageName + ".fileProvider", file);
    }

    fun shareFile(context: Context, filePath: String) {
        val file = File(filePath)
        val intent = Intent()
        // Sends the file under the Android package MIME type. The read grant lets the receiving
        // app open the content Uri, and FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity
        // context.
        intent.action = Intent.ACTION_SEND
        intent.type = "application/vnd.android.package-archive"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = getUri(context, file);
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        context.startActivity(intent)
    }
}
