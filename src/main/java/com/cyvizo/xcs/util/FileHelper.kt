/*
 * Static file utilities with no shared state. They cover recursive copy, clear and delete of
 * directories, byte copy of single files, tar and zip packing of a directory tree, JPEG saving
 * through MediaStore, line-based merging of text files, and path creation under a root. Most
 * methods take plain path strings and build File objects themselves. copyDir calls itself for
 * subdirectories and copyFile for files, combineFiles drives readLineAndWrite, which passes each
 * line through processLine, and createFileByRootAndDirs builds its folder with createDirsByRoot.
 */
package com.cyvizo.xcs.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.utils.IOUtils

class FileHelper {
    companion object {
        /**
         * list() gives null when the source is not a readable directory, and then nothing is
         * copied. mkdir creates only the last level, but copyFile still makes missing parents for
         * each file.
         */
        fun copyDir(sourcePath: String, newPath: String) {
            val oldFile = File(sourcePath)
            val newFile = File(newPath)

            val files = oldFile.list()

            if (files != null) {
                if (!newFile.exists()) {
                    // 如果不存在则创建目标文件夹
                    newFile.mkdir()
                }

                for (file in files) {
                    // Child paths are rebuilt from the strings, so src/a/b.txt is copied to
                    // dst/a/b.txt, with directories recursing.
                    if (File("$sourcePath${File.separator}$file").isDirectory) {
                        copyDir("$sourcePath${File.separator}$file", "$newPath${File.separator}$file")
                    } else {
                        copyFile("$sourcePath${File.separator}$file", "$newPath${File.separator}$file")
                    }
                }
            }
        }

        /**
         * Any existing target is replaced and missing parent directories are created before the
         * source is streamed in 1024-byte chunks.
         */
        fun copyFile(sourcePath: String, newPath: String) {
            val sourceFile = File(sourcePath)
            val targetFile = File(newPath)
            if (targetFile.exists()) {
                targetFile.delete()
            }

            if (!targetFile.parentFile.exists()) {
                targetFile.parentFile.mkdirs()
            }

            try {
                // 使用缓冲输入流和输出流来加速复制
                BufferedInputStream(FileInputStream(sourceFile)).use { inputStream ->
                    BufferedOutputStream(FileOutputStream(targetFile)).use { outputStream ->
                        // 创建缓冲区，大小可以根据需要调整
                        val buffer = ByteArray(1024)
                        var bytesRead: Int

                        // 读取源文件并将其写入目标文件
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                        }

                        // 清空缓冲区，强制将剩余数据写入文件
                        outputStream.flush()
                    }
                }
            } catch (e: Exception) {
                // Failures are printed and passed on, so the caller can tell a failed copy from a
                // successful one.
                e.printStackTrace()
                throw e
            }
        }

        fun fileCreateTime(filePath: String): Long {
            // This throws when the path does not exist, while fileLastModified and fileLength
            // return 0 for a missing file.
            val attrs = Files.readAttributes(Paths.get(filePath), BasicFileAttributes::class.java)
            return attrs.creationTime().toMillis()
        }

        fun fileLastModified(filePath: String): Long {
            val file = File(filePath)
            return file.lastModified()
        }

        fun fileLength(filePath: String): Long {
            val file = File(filePath)
            return file.length()
        }


        /**
         * Packs each regular file under the directory into an uncompressed tar, with entry names
         * relative to the input directory. Empty subdirectories get no entry. A missing path also
         * fails the isDirectory check.
         */
        fun createTarFile(inputDirPath: String, outputTarPath: String) {
            val inputDir = File(inputDirPath)

            if (!inputDir.isDirectory) {
                throw IllegalArgumentException("Input path is not a directory.")
            }
            val tarOutputFile = File(outputTarPath)
            FileOutputStream(tarOutputFile).use { fos ->
                BufferedOutputStream(fos).use { bos ->
                    TarArchiveOutputStream(bos).use { tarOut ->
                        // Iterate through files in the input directory and add them to the tar archive
                        inputDir.walkTopDown().forEach { file ->
                            if (file.isFile) {
                                // Create a TarArchiveEntry for each file
                                val tarEntry = TarArchiveEntry(file, file.relativeTo(inputDir).path)
                                // Add the file content to the tar archive
                                FileInputStream(file).use { fis ->
                                    tarOut.putArchiveEntry(tarEntry)
                                    IOUtils.copy(fis, tarOut)
                                    tarOut.closeArchiveEntry()
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Checks the same things as createTarFile but with separate messages. For input /data/x,
         * the file /data/x/a/b.txt becomes entry a/b.txt.
         */
        fun createZipFile(inputDirPath: String, outputZipPath: String) {
            val inputDir = File(inputDirPath)
            if (!inputDir.exists()) {
                throw IllegalArgumentException("Input path does not exist.")
            }
            if (!inputDir.isDirectory) {
                throw IllegalArgumentException("Input path is not a directory.")
            }
            val zipOutputFile = File(outputZipPath)
            FileOutputStream(zipOutputFile).use { fos ->
                BufferedOutputStream(fos).use { bos ->
                    ZipArchiveOutputStream(bos).use { zipOut ->
                        inputDir.walkTopDown().forEach { file ->
                            if (file.isFile) {
                                val zipEntry = ZipArchiveEntry(file, inputDir.toPath().relativize(file.toPath()).toString())
                                zipOut.putArchiveEntry(zipEntry)
                                file.inputStream().use { it.copyTo(zipOut) }
                                zipOut.closeArchiveEntry()
                            }
                        }
                    }
                }
            }
            println("ZIP file created at: ${zipOutputFile.absolutePath}")
        }

        /**
         * Writes one flat entry named only by file.name, so two files with the same name make
         * putNextEntry throw for a duplicate entry. The caller owns zos and closes it.
         */
        fun addToZipFile(file: File, zos: ZipOutputStream) {
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(file)
                val zipEntry = ZipEntry(file.name)
                zos.putNextEntry(zipEntry)
                val buffer = ByteArray(1024)
                var length: Int
                while (fis.read(buffer).also { length = it } >= 0) {
                    zos.write(buffer, 0, length)
                }
                zos.closeEntry()
                fis.close()
            } catch (e: IOException) {
                fis?.close()
                throw e
            }
        }

        /**
         * Inserts a DCIM image row and writes the bitmap into it as JPEG at quality 100. Returns
         * that row's Uri, or null when the insert fails.
         */
        fun saveImageToGallery(context: Context, bitmap: Bitmap, fileName: String): Uri? {
            val contentValues =
                ContentValues()
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            contentValues.put(
                MediaStore.Images.Media.MIME_TYPE,
                "image/jpeg"
            )
            contentValues.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM
            )
            val uri =
                context.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
            uri?.let {
                context.contentResolver.openOutputStream(it)?.use { out ->
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        out
                    )
                }
            }
            return uri
        }

        /**
         * Empties the directory but keeps it. Subfolders are cleared first because File.delete
         * removes only empty directories.
         */
        fun clearDirectory(directory: File) {
            if (directory.exists() && directory.isDirectory) {
                directory.listFiles()?.forEach { file ->
                    if (file.isFile) {
                        file.delete()
                    } else if (file.isDirectory) {
                        // 递归地清除子目录
                        clearDirectory(file)
                        // 删除空的子目录
                        file.delete()
                    }
                }
            }
        }

        /**
         * Every line gains a newline. Lines from files other than the last lose each M6
         * occurrence, so "aM6b" becomes "ab\n".
         */
        fun processLine(line: String, isLast: Boolean): String {
            return (if (!isLast) line.replace("M6","") else line) + "\n"
        }

        /**
         * forEachLine strips line terminators, so CRLF input is written with plain \n. The reader
         * is closed here, while the caller closes the writer.
         */
        fun readLineAndWrite (readFile: File, writeFile: BufferedWriter, isLast:Boolean) {
            BufferedReader(InputStreamReader(FileInputStream(readFile), Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { reader ->
                reader.forEachLine {
                    writeFile.write(
                        processLine(it, isLast)
                    )
                }
            }
        }

        /**
         * Merges files in list order into a fresh UTF-8 output. With three paths, indexes 0 and 1
         * are stripped and index 2 is copied as is. If the last path is missing, every written
         * line is stripped. Missing inputs are printed and skipped.
         */
        fun combineFiles(files: List<String>, outputFile: String) {
            val output = File(outputFile)
            if (output.exists()) {
                output.delete()
            }
            val out = BufferedWriter(OutputStreamWriter(FileOutputStream(output), Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            out.use {
                files.forEachIndexed { index, file ->
                    val isLast = index == files.size - 1
                    val tempFile = File(file)
                    if (tempFile.exists()) {
                        readLineAndWrite(tempFile, it, isLast)
                    } else {
                        println("File $file does not exist.")
                    }
                }
            }
        }

        /**
         * targetDirs may span levels such as a/b. The File is returned even if mkdirs failed.
         */
        fun createDirsByRoot(rootPath: String, targetDirs: String): File {
            val rootDir = File(rootPath)
            if (!rootDir.exists()) {
                rootDir.mkdirs()
            }
            val targetDir = File(rootDir, targetDirs)
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            return targetDir
        }

        /**
         * An existing file is returned untouched, and only a missing one is created empty.
         */
        fun createFileByRootAndDirs(rootPath: String, targetDirs: String, fileName: String): File {
            val targetDir = createDirsByRoot(rootPath, targetDirs)
            val file = File(targetDir, fileName)
            if (!file.exists()) {
                file.createNewFile()
            }
            return file
        }

        /**
         * Deletes depth-first and returns false at the first failing child, leaving its remaining
         * siblings. Because forEach is inline, return false exits the whole method.
         */
        fun deleteDirectory(dir: File?): Boolean {
            if (dir == null) return false
            if (dir.isDirectory) {
                val children = dir.list()
                children?.forEach { child ->
                    val success = deleteDirectory(File(dir, child))
                    if (!success) {
                        return false
                    }
                }
            }
            // The directory is now empty, so delete it
            return dir.delete()
        }

        /**
         * Returns the File whether or not it existed or was deleted.
         */
        fun deleteFile(path: String): File {
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
            return file
        }
    }

}
