/*
 * Exposes file, asset, archive and system picker operations to a request/response middleware as
 * one service. process routes each request by its header method name to a private handler. The
 * handler pulls named values out of a Map params object, runs a FileUtil or java.io step and
 * answers through the callback with a Response built from the request header. The archive handlers
 * also push progress events through delegate while they run. The two picker handlers park a
 * one-shot callback in activityResultCallbackMap under a request code, launch a system activity,
 * and answer only when the host forwards the matching result to onActivityResult.
 */
package com.cyvizo.mbservice.file

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.ProcessException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.FileUtil
import com.cyvizo.mbservice.utils.MD5Checksum
import com.cyvizo.mbservice.utils.folder
import java.io.File
import java.io.InputStream

/**
 * delegate is used only for progress events. Picker results reach this class through
 * IActivityResult, so the host must forward onActivityResult calls to this instance, or
 * openGallery and openFilePicker never answer.
 */
class MBServiceFile(override val delegate: MBResponseDelegate)
    : MBService, IActivityResult {
    /**
     * Pending picker callbacks keyed by request code, and each entry removes itself once it has
     * answered. A key holds one callback, so starting the same picker again before its result
     * arrives replaces the first callback, and only the second request is answered.
     */
    private val activityResultCallbackMap = HashMap<Int, (Intent?) -> Unit>()

    // Class-level, not local: Gson writes instances of local classes as null.
    private class NativeFile(val type: String, val path: String, val modifyTime: Int)
    /**
     * Result shape of fileInfo. name is the last path segment only, size is File.length() and
     * modifyTime is whole seconds, computed the same way as NativeFile.modifyTime in listDir.
     */
    private class FileInfo(val type: String, val name: String, val size: Long, val modifyTime: Int)

    companion object {
        const val TAG = "FileService"
        // Request codes handed to startActivityForResult. They must differ so that
        // onActivityResult can tell a file pick from a gallery pick and run the right stored
        // callback.
        const val REQUEST_SYSTEM_FILE_CODE = 1000
        const val REQUEST_SYSTEM_GALLERY_CODE = 1001
    }

    /**
     * Entry point for every request. An unknown method name throws NoMatchMethodException.
     * Handlers throw ParamsException for null or empty params and RuntimeException when params is
     * not a map, before any file is touched. Errors from FileUtil or java.io are not caught and
     * reach the caller. Every handler except openGallery and openFilePicker calls back before
     * returning; those two return right after launching and answer later.
     */
    @Throws(NoMatchMethodException::class, ParamsException::class, ProcessException::class)
    override fun process(activity: Activity, request: Request, callback: Function1<Response, Unit>) {
        // Matching is exact and case-sensitive on the method string. Handlers that need a Context
        // or must start an activity receive activity; the rest get only request and callback.
        when (request.header.method) {
            "listDir" -> {
                this.listDir(request, callback)
            }
            "mkdir" -> {
                this.mkDir(request, callback)
            }
            "exists" -> {
                this.exist(request, callback)
            }
            "fileInfo" -> {
                this.fileInfo(request, callback)
            }
            "writeFile" -> {
                this.writeFile(request, callback)
            }
            "readFile" -> {
                this.readFile(request, callback)
            }
            "copyFile" -> {
                this.copyFile(request, callback)
            }
            "rename" -> {
                this.rename(request, callback)
            }
            "remove" -> {
                this.remove(request, callback)
            }
            "shareFile" -> {
                this.shareFile(activity, request, callback)

            }
            "md5" -> {
                this.md5(request, callback)
            }
            "copyAsset" -> {
                this.copyAssetsResource(activity, request, callback)
            }
            "readAsset" -> {
                this.readAssetsFile(activity, request, callback)
            }
            "getBasicLocalPath" -> {
                this.getBasicLocalPath(activity, request, callback)
            }
            "openGallery" -> {
                this.openGallery(activity, request, callback)
            }
            "openFilePicker" -> {
                this.openFilePicker(activity, request, callback)
            }
            "compressFile" -> {
                this.compressFile(request, callback)

            }
            "uncompressFile" -> {
                this.uncompressFile(request, callback)
            }
            "uncompressAsset" -> {
                this.uncompressAssets(activity, request, callback)
            }
            else -> {
                // Carries both the service and the method name from the header, so the caller can
                // see which lookup failed.
                throw NoMatchMethodException(request.header.service, request.header.method)
            }
        }
    }

    /**
     * Passes oldPath and fileName as given to FileUtil.renameFile and answers with a Response that
     * has no data.
     */
    private fun rename(request: Request, callback: (Response) -> Unit) {
        // This extraction pattern is used throughout: null params throws ParamsException, a value
        // that is not a Map reaches the else branch and throws RuntimeException, and an empty map
        // throws ParamsException.
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            // A String value is used as is. Any other value goes through the ClassCastException
            // branch, where Gson writes it as JSON and reads it back as a String, so a number 12.0
            // arrives as "12.0" and true as "true". Exceptions raised inside that branch are not
            // wrapped in ParamsException.
            val oldPath = try {
                params["oldPath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named oldPath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["oldPath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            // request.params is read again and held to the same null, map and empty checks before
            // fileName is read. It already passed them above, so these branches repeat that work.
            val params2 = request.params ?:
                    throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) {
                    throw ParamsException("Params is empty")
                }
                val fileName = try {
                    params2["fileName"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named fileName!")
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(params2["fileName"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
                // Runs synchronously. The empty Response is sent only after renameFile returns,
                // and anything that call throws propagates instead of a response.
                FileUtil.renameFile(oldPath, fileName)
                callback.invoke(Response(request.header))
                return
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Hands filePath with activity to FileUtil.shareFile. The empty Response is sent as soon as
     * that call returns.
     */
    private fun shareFile(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val filePath = try {
                params["filePath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named filePath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["filePath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            FileUtil.shareFile(activity, filePath)
            callback.invoke(Response(request.header))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * The response data is whatever MD5Checksum.getMD5Checksum returns for filePath; the file is
     * read by that helper, not here.
     */
    private fun md5(request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")

        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val filePath = try {
                params["filePath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named filePath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["filePath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            val md5 = MD5Checksum.getMD5Checksum(filePath)
            callback.invoke(Response(request.header, md5))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Copies filePath to destPath through FileUtil.copyFile and answers true once it returns. How
     * an existing destination is treated is left to that helper.
     */
    private fun copyFile(request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")

        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val filePath = try {
                params["filePath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named filePath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["filePath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            // Second read of request.params, checked again before destPath is taken.
            val params2 = request.params ?: throw ParamsException("Params is null")

            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) {
                    throw ParamsException("Params is empty")
                }
                val destPath = try {
                    params2["destPath"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named destPath!")
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(params2["destPath"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
                FileUtil.copyFile(filePath, destPath)
                callback.invoke(Response(request.header, true))
                return
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Deletes path through FileUtil.deleteFile. Whatever that call returns is not used, so the
     * response is true whenever it returns without throwing.
     */
    private fun remove(request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val path = try {
                params["path"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named path!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["path"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            FileUtil.deleteFile(path)
            callback.invoke(Response(request.header, true))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Creates dirPath through FileUtil.createDirs. The response is true whenever that call returns
     * without throwing, whatever it returns.
     */
    private fun mkDir(request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val dirPath = try {
                params["dirPath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named dirPath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["dirPath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            FileUtil.createDirs(dirPath)
            callback.invoke(Response(request.header, true))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Unlike most handlers, a failed read is reported inside the Response rather than thrown. A
     * null from FileUtil.readFile becomes a ProcessException in the error slot, with null data.
     */
    private fun readFile(request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")

        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val filePath = try {
                params["filePath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named filePath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["filePath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            val bytes = FileUtil.readFile(File(filePath))
            // Interpolating a ByteArray logs its type and identity hash, not its contents.
            Log.d(TAG, "readFile:$bytes")
            if (bytes == null) {
                callback.invoke(Response(request.header, null, ProcessException("读取文件失败")))
            } else {
                callback.invoke(Response(request.header, bytes))
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Answers with File.exists(), which is true for directories as well as files, so the result
     * does not tell the two apart. A missing path is a false answer, not an error.
     */
    private fun exist(request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val filePath = try {
                params["filePath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named filePath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["filePath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            val file = File(filePath)
            callback.invoke(Response(request.header, file.exists()))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Lists the direct children of path. A missing path, or one that is not a directory, throws
     * ProcessException before any listing.
     */
    @Throws(ParamsException::class, ProcessException::class)
    private fun listDir(request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val path = try {
                params["path"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named path!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["path"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            val file = File(path)
            if (!file.exists() || !file.isDirectory) {
                throw ProcessException("DirPath is not exist or is not a directory!")
            }
            // listFiles returns null when the directory cannot be read; files is then null and the
            // response carries null data instead of an empty list. Entries keep the unsorted
            // listFiles order. Anything that is not a regular file is typed dir. modifyTime uses
            // integer division of milliseconds by 1000, so 1_500_999 ms becomes 1500.
            val files = file.listFiles()?.map {
                NativeFile(
                    if (it.isFile) {
                        "file"
                    } else {
                        "dir"
                    }, it.absolutePath, it.lastModified().div(1000).toInt()
                )
            }
            callback.invoke(Response(request.header, files))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Describes one existing path, and a missing path throws ProcessException. As in listDir,
     * anything not a regular file is typed dir.
     */
    @Throws(ParamsException::class, ProcessException::class)
    private fun fileInfo(request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val path = try {
                params["path"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named path!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["path"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            val file = File(path)
            if (!file.exists()) {
                throw ProcessException("file is not exist")
            }
            val fileInfo = FileInfo(
                if (file.isFile) {
                    "file"
                } else {
                    "dir"
                }, file.name, file.length(),
                file.lastModified().div(1000).toInt()
            )
            callback.invoke(Response(request.header, fileInfo))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Extracts the zip stored at assetPath in the app assets into extractPath, optionally clearing
     * extractPath first. It answers true after FileUtil.unzipAssets returns.
     */
    private fun uncompressAssets(activity: Activity, request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val zipPath = try {
                params["assetPath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named assetPath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["assetPath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            val params2 = request.params ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) {
                    throw ParamsException("Params is empty")
                }
                val extractPath = try {
                    params2["extractPath"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named extractPath!")
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(params2["extractPath"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }
                // removeOriginal is optional, and absent or null gives null. The isEmpty test is
                // already false at this point, so only the null test decides. A value that is not
                // a Boolean goes through Gson, where the string "true" in any letter case reads as
                // true and other strings read as false.
                val overwrite = if (params2.isEmpty() || params2["removeOriginal"] == null) {
                    null
                } else {
                    (try {
                        params2["removeOriginal"] as Boolean
                    } catch (e: ClassCastException) {
                        Gson().fromJson(Gson().toJson(params2["removeOriginal"]), Boolean::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    })
                }
                // Only an explicit true deletes whatever is at extractPath, file or directory,
                // before extracting. null or false leaves existing content in place for the unzip
                // to write into.
                if (overwrite == true) {
                    val file = File(extractPath)
                    if (file.exists()) {
                        FileUtil.deleteFileOrDir(file)
                    }
                }
                // Each progress value reported by FileUtil.unzipAssets is multiplied by 100 and
                // sent through delegate as an event tagged with the asset path. The true response
                // is sent once unzipAssets returns.
                FileUtil.unzipAssets(activity, zipPath, extractPath) {
                    val progress = UncompressProgress(zipPath, it * 100)
                    delegate.send(progress.toEvent())
                }
                callback.invoke(Response(request.header, true))
                return
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Same flow as uncompressAssets, but the zip is read from filePath on disk through
     * FileUtil.unzipFile, and progress events are tagged with that path.
     */
    private fun uncompressFile(request: Request, callback: (Response) -> Unit) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val zipPath = try {
                params["filePath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named filePath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["filePath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val params2 = request.params ?: throw ParamsException("Params is null")

            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) {
                    throw ParamsException("Params is empty")
                }
                val extractPath = try {
                    params2["extractPath"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named extractPath!")
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(params2["extractPath"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                // Same optional removeOriginal parsing as uncompressAssets. Only an explicit true
                // clears extractPath below.
                val overwrite = if (params2.isEmpty() || params2["removeOriginal"] == null) {
                    null
                } else (try {
                    params2["removeOriginal"] as Boolean
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(params2["removeOriginal"]), Boolean::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                })
                if (overwrite == true) {
                    val file = File(extractPath)
                    if (file.exists()) {
                        FileUtil.deleteFileOrDir(file)
                    }
                }
                FileUtil.unzipFile(zipPath, extractPath) {
                    val progress = UncompressProgress(zipPath, it * 100)
                    delegate.send(progress.toEvent())
                }
                callback.invoke(Response(request.header, true))
                return
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Zips filePath through FileUtil.zipFile and answers true once that call returns. While it
     * runs, progress events tagged with filePath and scaled by 100 are sent.
     */
    private fun compressFile(request: Request, callback: (Response) -> Unit) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }

            val filePath = try {
                params["filePath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named filePath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["filePath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            // zipPath is optional. When it is absent or null, or parsing yields null, the archive
            // location comes from folder(filePath) instead.
            val zipPath = if (params.isEmpty() || params["zipPath"] == null) {
                null
            } else (try {
                params["zipPath"] as String
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["zipPath"]), String::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            })
            FileUtil.zipFile(
                filePath, zipPath ?: folder(filePath)
            ) {
                val progress = CompressProgress(filePath, it * 100)
                delegate.send(progress.toEvent())
            }
            callback.invoke(Response(request.header, true))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Opens the system document picker with ACTION_OPEN_DOCUMENT. It answers later, from the
     * stored callback, with the paths of internal copies of the picked files.
     */
    private fun openFilePicker(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            // mimeTypes is required and holds top-level types only. A list that is not an
            // ArrayList is round-tripped through Gson into one.
            val mimeTypesArray = try {
                params["mimeTypes"] as ArrayList<String>
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named mimeTypes!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["mimeTypes"]), ArrayList::class.java) as ArrayList<String>
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }
            // allowMultiple is optional: absent or null gives null, and values that are not
            // Booleans go through Gson as removeOriginal does elsewhere.
            val multiple = if (params.isEmpty()
                    || params["allowMultiple"] == null) {
                null
            } else (try {
                params["allowMultiple"] as Boolean
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["allowMultiple"]), Boolean::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            })
            // The callback is registered before the picker starts, so the result can never arrive
            // with no callback in place. It answers with an array of copied paths, possibly empty,
            // and then removes itself.
            activityResultCallbackMap[REQUEST_SYSTEM_FILE_CODE] = {
                val filePaths = getFilePathFromIntent(activity, it)
                callback.invoke(Response(request.header, filePaths))
                activityResultCallbackMap.remove(REQUEST_SYSTEM_FILE_CODE)
            }
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                val mimeTypes = Array(mimeTypesArray.size) { "" }
                for (i in mimeTypesArray.indices) {
                    mimeTypes[i] = mimeTypesArray[i] + "/*"
                }
                if (mimeTypesArray.isNotEmpty()) {
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                }
            }
            // The handler returns here without calling back; the response comes through
            // onActivityResult.
            activity.startActivityForResult(intent, REQUEST_SYSTEM_FILE_CODE)
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Copies the picked file (or every picked file of a multiple selection)
     * into the app's internal storage.
     * @return the paths of the copies, or an empty array if nothing was picked
     */
    private fun getFilePathFromIntent(activity: Activity, intent: Intent?): Array<String> {
        // When intent.data is set, that single file wins and clipData is not read, even if it also
        // holds items. A null intent falls through both checks and gives an empty array.
        intent?.data?.let {
            return arrayOf(
                FileUtil.copyFileToInternalPath(activity, it, "temp")
            )
        }
        val clipData = intent?.clipData
        return if (clipData != null && clipData.itemCount > 0) {
            // For multiple selections, the array is sized to the clip count and filled with
            // placeholders. Each slot is then replaced by the path of that item's copy, in clip
            // order.
            val paths = Array(clipData.itemCount) {
                ""
            }
            for (i in 0 until clipData.itemCount) {
                paths[i] = FileUtil.copyFileToInternalPath(activity, clipData.getItemAt(i).uri, "/temp")
            }
            paths
        } else {
            arrayOf()
        }
    }

    /**
     * Opens a picker with ACTION_PICK and answers later under its own request code, so this picker
     * and openFilePicker can be pending at the same time.
     */
    private fun openGallery(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val params = request.params ?: throw ParamsException("Params is null")

        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }

            // mimeTypes is required and holds top-level types, as in openFilePicker.
            val mimeTypesArray = try {
                params["mimeTypes"] as ArrayList<String>
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named mimeTypes!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["mimeTypes"]), ArrayList::class.java) as ArrayList<String>
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }


            val multiple = if (params.isEmpty()
                    || params["allowMultiple"] == null) {
                null
            } else (try {
                params["allowMultiple"] as Boolean
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["allowMultiple"]), Boolean::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            })

            activityResultCallbackMap[REQUEST_SYSTEM_GALLERY_CODE] = {
                val filePath = getFilePathFromIntent(activity, it)
                callback.invoke(Response(request.header, filePath))
                activityResultCallbackMap.remove(REQUEST_SYSTEM_GALLERY_CODE)
            }
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = if (mimeTypesArray.size == 1) mimeTypesArray[0] + "/*" else "*/*"
                if (mimeTypesArray.size > 1) {
                    putExtra(Intent.EXTRA_MIME_TYPES, Array(mimeTypesArray.size) { mimeTypesArray[it] + "/*" })
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            }
            activity.startActivityForResult(intent, REQUEST_SYSTEM_GALLERY_CODE)
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Needs no params. Answers with the path of FileUtil.getAppRootFile, or null data when that
     * returns null.
     */
    private fun getBasicLocalPath(activity: Activity, request: Request, callback: Function1<Response, Unit>) {
        callback.invoke(
            Response(
                request.header, FileUtil.getAppRootFile(activity)?.path
            )
        )
    }

    /**
     * Reads the whole asset at assetPath, relative to the assets root, into memory and answers
     * with the bytes. AssetManager.open throws IOException for a missing asset, and that exception
     * propagates instead of a response.
     */
    private fun readAssetsFile(activity: Activity, request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val assetPath = try {
                params["assetPath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named assetPath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["assetPath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val inputStream: InputStream = activity.assets.open(assetPath)
            val bytes = inputStream.readBytes()
            inputStream.close()
            callback.invoke(Response(request.header, bytes))
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Copies assetPath from the app assets to destPath through FileUtil.copyFolderFromAssets and
     * answers true once that call returns.
     */
    private fun copyAssetsResource(activity: Activity, request: Request, callback: Function1<Response, Unit>) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val assetPath = try {
                params["assetPath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named assetPath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["assetPath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val params2 = request.params ?: throw ParamsException("Params is null")

            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) {
                    throw ParamsException("Params is empty")
                }
                val destPath = try {
                    params2["destPath"] as String
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named destPath!")
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(params2["destPath"]), String::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                FileUtil.copyFolderFromAssets(activity, assetPath, destPath)
                callback.invoke(Response(request.header, true))
                return
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Writes raw bytes to filePath, replacing any earlier content. data must be a map whose own
     * data key holds the byte values as a list of numbers.
     */
    private fun writeFile(request: Request, callback: (Response) -> Unit) {
        val params = request.params ?: throw ParamsException("Params is null")
        if (params is Map<*, *>) {
            if (params.isEmpty()) {
                throw ParamsException("Params is empty")
            }
            val filePath = try {
                params["filePath"] as String
            } catch (e: NullPointerException) {
                throw ParamsException("There is no param named filePath!")
            } catch (e: ClassCastException) {
                Gson().fromJson(Gson().toJson(params["filePath"]), String::class.java)
            } catch (e: Exception) {
                throw ParamsException(e.message ?: "")
            }

            val params2 = request.params ?: throw ParamsException("Params is null")
            if (params2 is Map<*, *>) {
                if (params2.isEmpty()) {
                    throw ParamsException("Params is empty")
                }
                val data = try {
                    params2["data"] as Map<*, *>
                } catch (e: NullPointerException) {
                    throw ParamsException("There is no param named data!")
                } catch (e: ClassCastException) {
                    Gson().fromJson(Gson().toJson(params2["data"]), Map::class.java)
                } catch (e: Exception) {
                    throw ParamsException(e.message ?: "")
                }

                // Each number is narrowed with toByte, which keeps the low 8 bits: 72 stays 72,
                // 255 becomes -1 with the same bit pattern, and 256 becomes 0.
                val bytes = (data["data"] as ArrayList<Number>).map { it.toByte() }.toByteArray()

                val file = File(filePath)
                // createNewFile does not create parent directories. A missing parent makes it
                // throw IOException, which propagates.
                if (!file.exists()) {
                    file.createNewFile()
                }
                file.writeBytes(bytes)
                callback.invoke(Response(request.header, true))
            } else {
                throw RuntimeException("params is not a obj, can not use this function")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
    }

    /**
     * Runs the callback stored for requestCode and passes it the returned Intent, which may be
     * null. resultCode is not consulted, so a cancelled pick is answered like a pick with no data.
     * Codes with no stored callback are ignored, including repeats after a callback has removed
     * itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (activityResultCallbackMap.containsKey(requestCode)) {
            activityResultCallbackMap[requestCode]?.invoke(data)
        }
    }
}
