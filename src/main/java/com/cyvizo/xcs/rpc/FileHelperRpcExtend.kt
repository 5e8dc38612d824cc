/*
 * Answers file, project and cloud-transfer requests arriving over the RPC link. getRpc wraps one
 * dispatcher in a FileHelperRpc; each method name selects a branch that parses a JSON array of
 * parameters, converts request paths with FilePathHelper and answers through rpcInstructionSend.
 * Saved projects are <id>.xcs files with <id>.png screenshots, mirrored by rows in
 * projectRepository. Temporary multi-canvas projects and the single autosave use
 * multiProjectRepository and tmpRepository the same way. Transfers reply at once and report
 * progress and outcome later through sendCallback from the callback classes, and the init block
 * creates the storage folders the branches assume.
 */
package com.cyvizo.xcs.rpc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.NewMainActivity
import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.cloud.CloudDownload
import com.cyvizo.xcs.cloud.CloudUpload
import com.cyvizo.xcs.cloud.MultiCloudCallback
import com.cyvizo.xcs.cloud.MultiCloudDownload
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.data.Project
import com.cyvizo.xcs.data.TempProject
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.dao.MultiProjectInfo
import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xcs.database.dao.TmpInfo
import com.cyvizo.xcs.database.repository.MultiProjectInfoExtra
import com.cyvizo.xcs.database.repository.MultiProjectRepository
import com.cyvizo.xcs.database.repository.ProjectRepository
import com.cyvizo.xcs.database.repository.TmpRepository
import com.cyvizo.xcs.database.util.getPowerInfo
import com.cyvizo.xcs.database.util.savePowerInfo
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.upload.OkHttpUpload
import com.cyvizo.xcs.upload.UploadProgressListener
import com.cyvizo.xcs.util.AssetResourceHelper
import com.cyvizo.xcs.util.Base64Util
import com.cyvizo.xcs.util.CameraUtil
import com.cyvizo.xcs.util.ExtResHelper
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.FileUriUtil
import com.cyvizo.xcs.util.GCodeWriteStream
import com.cyvizo.xcs.util.GsonGetHelper
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.mbservice.utils.MD5Checksum
import com.cyvizo.xcs.util.PhotoUtil
import com.cyvizo.xcs.util.UnzipUtil
import com.cyvizo.xcs.util.copyTo
import com.cyvizo.xcs.util.getFileNameWithoutExtension
import com.cyvizo.xcs.util.getRealBase64
import com.cyvizo.xcs.util.newFile
import com.cyvizo.xcs.util.removeLocalPath
import com.cyvizo.xcs.util.safeGetParam
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcInstructionSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.rpc.FileHelperRpc
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Arrays
import java.util.Date
import java.util.HashMap
import java.util.Objects
import java.util.UUID
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

/**
 * Holds the activity used for intents, content access and the app root, plus the sender that every
 * branch answers through. The callback classes in this package call back into rpcInstructionSend,
 * projectRepository, renameTo, uploadProjectFile and the path fields, so those must stay reachable
 * from them.
 */
class FileHelperRpcExtend(
    val activity: FragmentActivity,
    val rpcInstructionSend: RpcInstructionSend
) {

    /**
     * Autosave folder. autoSave2Tmp moves the current editing file here under the fixed name
     * tmpProjectFileName, so there is one autosave file that each save replaces.
     * copyFileToTemporaryPath also copies files into this folder.
     */
    val tmpProjectPath = FileUtil.getAppRootPth(activity) + "/tmpproject"
    val tmpProjectFileName = "Untitled"

    /**
     * Same folder as localFileStart, used here for per-project image folders named by project id.
     * saveXCS rebuilds these folders, deleteXCS removes them and saveTempXCS copies them into the
     * multi-canvas area.
     */
    val myProjectPath: String = FileUtil.getAppRootPth(activity) + "/project"
    /**
     * Log tag, also used by the upload callback classes through this instance.
     */
    val TAG = "FileHelperRpcExtend"


    //打开相机时后去图片的URI
    var cameraUri: Uri? = null

    /**
     * Destination of .xcs files picked from the system by copySystemFileProject. Each copy
     * normally gets its own subfolder named by the current millis, while a name clash puts a
     * numbered copy directly in this folder.
     */
    val myProjectUploadPath: String = FileUtil.getAppRootPth(activity) + "/project/upload"

    // auto 存储db
    val projectRepository: ProjectRepository = ProjectRepository(
        AppDatabase.getDatabase(activity.applicationContext)
            .projectDao()
    )

    // 存储相关xcs文件路径
    val tmpRepository: TmpRepository = TmpRepository(
        AppDatabase.getDatabase(activity.applicationContext)
            .tmpDao()
    )

    /**
     * Rows for temporary multi-canvas projects, keyed by tempFileId. Their files are
     * temp_project/<tempFileId>.xcs and temp_project/image/<tempFileId>.png, as read by
     * tempProjectInfo2Project.
     */
    val multiProjectRepository: MultiProjectRepository =
        MultiProjectRepository(
            AppDatabase.getDatabase(activity.applicationContext)
                .multiProjectDao()
        )

    // 存储的本地文件路径
    val localFileStart: String = FileUtil.getAppRootPth(activity) + "/project"
    /**
     * Screenshots of saved projects, named <fileId>.png so they pair with <fileId>.xcs in
     * localFileStart. projectInfo2Project reports a shot path only when this file exists.
     */
    val localShotImageStart: String = FileUtil.getAppRootPth(activity) + "/project/image"
    /**
     * Temporary project files written by saveTempXCS. deleteAllTempXcsFile removes the whole
     * folder, and later saves get it back because renameTo recreates missing parent folders.
     */
    val localTempFileStart: String = FileUtil.getAppRootPth(activity) + "/temp_project"
    val localTempShotImageStart: String = FileUtil.getAppRootPth(activity) + "/temp_project/image"
    /**
     * Per-project image folders. saveMultiCanvasShotImg stores <folder>/<fileId>.jpg here, saveXCS
     * copies the folder named by favoriteFolder into the project's own folder, and saveTempXCS
     * copies a saved project's folder here under the new temp id. init does not create this
     * folder.
     */
    val localMultiCanvasShotFileStart: String =
        FileUtil.getAppRootPth(activity) + "/multi_canvas_image"
    /**
     * Download folder for openCloudXcs.
     */
    val localCacheFileStart: String = FileUtil.getAppRootPth(activity) + "/cache_project"
    /**
     * Suffix shared by saved and temporary screenshots; images in the multi-canvas folders use
     * .jpg instead.
     */
    val projectShotSuffix: String = ".png"

    /**
     * Keeps the request that launched a picker activity. openDialog and selectPhotoFromSystem send
     * no reply themselves, so the answer can only come with the activity result.
     */
    var picRequest: RpcRequest? = null

    //获取拍照后的图片
    var selectPhotoFromSystemRequest: RpcRequest? = null

    /**
     * Creates the project, screenshot, temp, autosave and cache folders before any request runs,
     * because several branches open files in them directly. mkdirs also creates missing parents
     * such as the app root.
     */
    init {
        val project = File(localFileStart)
        if (!project.exists()) {
            project.mkdirs()
        }

        val projectImage = File(localShotImageStart)
        if (!projectImage.exists()) {
            projectImage.mkdirs()
        }

        val tempProject = File(localTempFileStart)
        if (!tempProject.exists()) {
            tempProject.mkdirs()
        }

        val tempImage = File(localTempShotImageStart)
        if (!tempImage.exists()) {
            tempImage.mkdirs()
        }

        val tmp = File(tmpProjectPath)
        if (!tmp.exists()) {
            tmp.mkdirs()
        }

        val cache = File(localCacheFileStart)
        if (!cache.exists()) {
            cache.mkdirs()
        }
    }

    /**
     * Builds a new FileHelperRpc around the dispatcher on each call. The lambda captures this
     * instance, so every handler returned shares its repositories, picRequest and gcodeStr, and
     * return@handleRequest ends only the current request. Most branches reply synchronously with
     * sendResponse. Transfer branches reply true at once and later send progress and results with
     * sendCallback on the same request. An unknown method throws NoMatchMethodException.
     */
    fun getRpc(): IRpc {
        return FileHelperRpc(
            rpcInstructionSend
        ) handleRequest@{ request ->
                when (request.method) {
                    "openDialog" -> {

                        // Kept before launching so the activity result can answer this request.
                        // The type field of the first parameter object picks the source, for
                        // example [{"type":1}].
                        picRequest = request
                        //选择类型
                        val type =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asJsonObject["type"].asInt


                        // 0 opens the camera and keeps its output Uri in cameraUri, 1 the album, 2
                        // the file picker, and 3 and 4 the system file copy picker. 6 is media and
                        // 7 photos, both under one request code. Any other value launches nothing.
                        when (type) {
                            0 -> {
                                cameraUri = CameraUtil().openCamera(activity, NewMainActivity.REQUEST_CAMERA_CODE)
                            }
                            1 -> {
                                PhotoUtil.startAlbum(activity, NewMainActivity.REQUEST_PICTURE_CODE)
                            }
                            2 -> {
                                PhotoUtil.startFileSelected(activity, NewMainActivity.REQUEST_SYSTEM_FILE_CODE)
                            }
                            3, 4 -> {
                                IntentUtil.selectSystemFile(activity, NewMainActivity.REQUEST_COPY_FILE_CODE)
                            }
                            6 -> {
                                IntentUtil.selectMediaFromSystem(activity, NewMainActivity.REQUEST_SELECT_PHOTO_FROM_SYSTEM)
                            }
                            7 -> {
                                IntentUtil.selectPhotoFromSystem(activity, NewMainActivity.REQUEST_SELECT_PHOTO_FROM_SYSTEM)
                            }
                        }
                    }
                    "shareFile" -> {
                        val path =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        // A localhost-prefixed path loses that prefix and the character after it
                        // before sharing; the reply is always true.
                        IntentUtil.shareFile(activity, clearPrefixPath(path))
                        rpcInstructionSend.sendResponse(request, true)
                    }
                    "createTarFile" -> {
                        val params =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )
                        val fileList = params[0].asJsonArray
                        val relDest = params[1].asString

                        val destPath = FilePathHelper.requestPathToLocalPath(relDest)
                        // Only the first listed file is used, and only to find its parent folder,
                        // which is archived whole into destPath. Example: with sources converting
                        // to /p/a/x.png and /p/a/y.png, all of /p/a is archived, including files
                        // not listed.
                        val srcFile = fileList[0].asString
                        val localFilePath = FilePathHelper.requestPathToLocalPath(srcFile)
                        FileHelper.createTarFile(File(localFilePath).parentFile.absolutePath, destPath)
                        rpcInstructionSend.sendResponse(request, true)
                    }
                    "openCloudXcs" -> {
                        val cloudUrl = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )[0].asString

                        // The cloud file lands in cache_project as <millis>.xcs and is not
                        // recorded in any repository. onSuccess forwards the download result
                        // string unchanged.
                        val fileName = System.currentTimeMillis()
                        val cache = "$localCacheFileStart${File.separator}$fileName.xcs"
                        val tempProjectFile = File(cache)
                        var downloadResult = ""

                        CloudDownload.downloadProjectFile(
                            tempProjectFile,
                            cloudUrl,
                            object : CloudCallback {
                                override fun onSuccess(result: String) {
                                    println(result)
                                    downloadResult = result
                                    rpcInstructionSend.sendCallback(request, downloadResult)
                                }

                                override fun onFailure(error: String, code: Int) {
                                    println(error)
                                    rpcInstructionSend.sendCallback(request, code)
                                }

                                override fun onProgress(progress: String) {
                                    println(progress)
                                    rpcInstructionSend.sendCallback(request, progress)
                                }

                            }
                        )
                        // The true reply only means the download started. Progress strings, the
                        // success result or the numeric failure code follow as callbacks on the
                        // same request.
                        rpcInstructionSend.sendResponse(request, true)
                    }
                    "downloadXcs" -> {
                        val params = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )
                        // Parameters: screenshot URL (empty skips that step), project URL, name
                        // (empty becomes untitled) and an optional extId.
                        val shotUrl = params[0].asString
                        val projectUrl = params[1].asString
                        var projectName = params[2].asString
                        if (projectName.isEmpty()) {
                            projectName = "untitled"
                        }
                        var extId = ""
                        if (params.size() > 3) {
                            extId = params[3].asString
                        }
                        // One millis id names both downloads, <id>.png and <id>.xcs, and becomes
                        // the ProjectInfo key. This keeps screenshot, project file and row paired
                        // for projectInfo2Project.
                        val fileId = System.currentTimeMillis()
                        val shotFile = File("$localShotImageStart${File.separator}$fileId$projectShotSuffix")
                        val xcsFile = File("$localFileStart${File.separator}$fileId.xcs")

                        // 下载项目文件，成功后写入数据库
                        fun downloadProjectFile() {
                            // Second stage, run in every case. The row is inserted only after the
                            // .xcs arrives, so a failed project download leaves no row, and the
                            // success callback carries the Project view with web paths.
                            CloudDownload.downloadProjectFile(
                                xcsFile,
                                projectUrl,
                                object : CloudCallback {
                                    override fun onSuccess(result: String) {
                                        val saveInfo = ProjectInfo(fileId, projectName, Date(), Date(), 0, extId)
                                        projectRepository.insert(saveInfo)
                                        rpcInstructionSend.sendCallback(request, projectInfo2Project(saveInfo))
                                    }

                                    override fun onFailure(error: String, code: Int) {
                                        rpcInstructionSend.sendCallback(request, code)
                                    }

                                    override fun onProgress(progress: String) {
                                        rpcInstructionSend.sendCallback(request, progress)
                                    }
                                }
                            )
                        }

                        // 有截图地址时先下载截图
                        if (shotUrl.isNotEmpty()) {
                            // The screenshot is fetched first and the project follows whether it
                            // succeeds or not. A failed screenshot file is deleted so
                            // projectInfo2Project reports an empty shot path. Screenshot progress
                            // is not forwarded.
                            CloudDownload.downloadProjectFile(
                                shotFile,
                                shotUrl,
                                object : CloudCallback {
                                    override fun onSuccess(result: String) {
                                        downloadProjectFile()
                                    }

                                    override fun onFailure(error: String, code: Int) {
                                        shotFile.delete()
                                        downloadProjectFile()
                                    }

                                    override fun onProgress(progress: String) {
                                    }
                                }
                            )
                        } else {
                            downloadProjectFile()
                        }
                        // Replied before either download finishes; the outcome arrives as
                        // callbacks.
                        rpcInstructionSend.sendResponse(request, true)
                    }
                    "createZipFile" -> {
                        val params = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                        val sourcePath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                        val targetPath = FilePathHelper.requestPathToLocalPath(params[1].asString)
                        XCSLog.d("createZipFile", "sourceFilePath: $sourcePath")
                        XCSLog.d("createZipFile", "targetZipPath: $targetPath")
                        // Failures are caught here, logged, and answered as false instead of
                        // escaping to the RPC layer.
                        try {
                            FileHelper.createZipFile(sourcePath, targetPath)
                            rpcInstructionSend.sendResponse(request, true)
                        } catch (e: Exception) {
                            XCSLog.e("createZipFile", "createZipFile error: ${e.message}")
                            rpcInstructionSend.sendResponse(request, false)
                        }
                    }
                    "deleteTempXCS" ->{
                        // 删除缓存项目
                        val tempFileId = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )[0].asString

                        // An empty id is refused before toLong, which would throw
                        // NumberFormatException on it.
                        if (tempFileId.isEmpty()) {
                            rpcInstructionSend.sendResponse(request, false)
                            return@handleRequest
                        }
                        val tempProjectFilePath =
                            "$localTempFileStart${File.separator}$tempFileId.xcs"
                        val tempProjectShotFilePath =
                            "$localTempShotImageStart${File.separator}$tempFileId.png"
                        // The row goes first. The .xcs and .png are deleted only when the result
                        // is zero or more, and the same test gives the boolean reply.
                        val success = multiProjectRepository.deleteById(tempFileId.toLong())
                        if (success >= 0) {
                            FileUtil.deleteFile(tempProjectFilePath)
                            FileUtil.deleteFile(tempProjectShotFilePath)
                        }
                        rpcInstructionSend.sendResponse(request, success >= 0)
                    }
                    "saveTempXCS" -> {
                        // Parameters by index: name, temp file URL, cloud fileId, screenshot URL,
                        // extId, extInstanceId and tempFileId (empty or -1 means a new temp
                        // project). An optional powerInfo is read with safeGetParam.
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        val projectName = callbackParams[0].asString

                        val tmpProjectFile = callbackParams[1].asString
                        // Two conversions in a row turn the incoming address into a local file
                        // path; the screenshot address below goes through the same pair.
                        val localPath = FilePathHelper.requestHttpPathToLocalPath(tmpProjectFile)
                        val tmpProjectFilePath = FilePathHelper.requestPathToLocalPath(localPath)
                        val fileId = callbackParams[2]?.asString ?: ""
                        val shotProjectFile = callbackParams[3]?.asString ?: ""
                        val localPathShot = FilePathHelper.requestHttpPathToLocalPath(shotProjectFile)
                        val shotProjectFilePath = FilePathHelper.requestPathToLocalPath(localPathShot)
                        val extId = callbackParams[4]?.asString ?: ""

                        val extInstanceId = callbackParams[5]?.asString ?: ""

                        val tempFileId = callbackParams[6]?.asString ?: ""

                        val powerInfo = callbackParams.safeGetParam(7)?.asString ?: ""


                        val tempName = if (projectName.isEmpty()) {
                            "untitled"
                        } else projectName
                        // fileId must be numeric. toLong throws NumberFormatException on an empty
                        // or non-numeric value, ending the request before any file is moved.
                        val tmpDBId = fileId.toLong()
                        // An existing temp project keeps its id and a new one gets the current
                        // millis. Example: tempFileId "-1" gives now, "1700" gives 1700.
                        val updateId =
                            if (tempFileId.isNotEmpty() && tempFileId != "-1") tempFileId.toLong() else System.currentTimeMillis();
                        var saveInfo: MultiProjectInfo? = null
                        // New temp record: both dates are now, and powerInfo is stored as JSON in
                        // extraInfo through MultiProjectInfoExtra.
                        if (tempFileId.isEmpty() || tempFileId == "-1") {
                            val createDate = Date()
                            val updateDate = Date()
                            val extraInfo = GsonGetHelper.gson.toJson(MultiProjectInfoExtra(powerInfo))
                            saveInfo = MultiProjectInfo(
                                updateId,
                                tmpDBId,
                                tempName,
                                extId,
                                extInstanceId,
                                createDate,
                                updateDate,
                                extraInfo
                            )

                            // 将云端项目复制到 localMultiCanvasShotFileStart
                            if (tmpDBId > 0) {
                                // A positive cloud fileId means the temp copy starts from a saved
                                // project, so that project's image folder, if present, is copied
                                // to the multi-canvas folder of the new temp id. Example: fileId
                                // 42 and updateId 1700 copy project/42 to multi_canvas_image/1700.
                                val myOldProjectPath =
                                    "$myProjectPath/$tmpDBId"
                                val myNewProjectPath =
                                    "$localMultiCanvasShotFileStart/$updateId"
                                val oldProjectDir = File(myOldProjectPath)
                                if (oldProjectDir.exists()) {
                                    FileHelper.copyDir(myOldProjectPath, myNewProjectPath)
                                }
                            }

                        } else {
                            // An existing record is loaded and updated field by field. If no row
                            // has this id, saveInfo stays null and the try block below ends the
                            // request with the database error.
                            saveInfo = multiProjectRepository.getById(updateId.toString())
                            saveInfo?.fileName = tempName
                            saveInfo?.extId = extId
                            saveInfo?.extInstanceId = extInstanceId
                            saveInfo?.fileId = tmpDBId // 这里 fileId 是云端的 id
                            saveInfo?.updateDate = Date()
                            saveInfo?.extraInfo = saveInfo?.savePowerInfo(powerInfo)
                        }

                        val oldTempFile = File(tmpProjectFilePath)
                        val dstTempFile = File("$localTempFileStart${File.separator}$updateId.xcs")
                        // The edited file is moved, not copied, to <updateId>.xcs. renameTo
                        // removes an older file of that name first, so an update replaces it, and
                        // the existence check is the only sign the move worked.
                        renameTo(oldTempFile, dstTempFile)
                        if (!dstTempFile.exists()) {
                            rpcInstructionSend.sendError(request,0,"保存文件失败")
                            return@handleRequest
                        }

                        // The screenshot is moved to temp_project/image/<updateId>.png, keyed by
                        // the same id as the project file.
                        if (shotProjectFilePath.isNotEmpty()){
                            saveTempShotImage(shotProjectFilePath, updateId.toString())
                        }

                        try {
                            // One insert call serves both new and updated records, and the reply
                            // is the TempProject view of the saved row.
                            multiProjectRepository.insert(saveInfo)
                            rpcInstructionSend.sendResponse(request, tempProjectInfo2Project(saveInfo!!))
                        }catch (e: Exception) {
                            e.printStackTrace()
                            rpcInstructionSend.sendError(request,0,"保存数据库失败")
                        }
                    }
                    "shareXCS" -> {
                        val projectId = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )[0].asString

                        // Accepts either a bare id or one with a leading localhost prefix.
                        val requestProjectId = clearPrefixPath(projectId)
                        val project = projectRepository.getById(requestProjectId)
                        if (project == null) {
                            rpcInstructionSend.sendError(request, 0, "根据fileI查询项目失败")
                            return@handleRequest
                        }

                        val projectPath = "$localFileStart/${project.fileId}.xcs"

                        val srcFile = File(projectPath)
                        val shareFilePath = FileUtil.getAppRootPth(activity) + File.separator +
                                "sharetmp/" + "${project.fileName}.xcs"
                        val shareTmpDir = FileUtil.getAppRootPth(activity) + File.separator + "sharetmp/"

                        // deleteAll clears the files left in sharetmp by earlier shares, and only
                        // logs when the folder is missing. The project is then copied there under
                        // its display name, so the shared file carries a readable name instead of
                        // the numeric id.
                        deleteAll(File(shareTmpDir))
                        val destFile = shareFilePath.newFile()
                        srcFile.copyTo(destFile)
                        IntentUtil.shareFile(activity, shareFilePath)
                        rpcInstructionSend.sendResponse(request, true)
                    }
                    "saveXCS" -> {
                        // Parameters: name, temp file URL, fileId (empty or -1 means new),
                        // screenshot URL, extId (read only when there are more than four entries)
                        // and favoriteFolder, the multi-canvas folder to attach. Index 5 is read
                        // without a size check, so all six are needed.
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        val projectName = callbackParams[0].asString

                        val tmpProjectFile = callbackParams[1].asString
                        val localPath = FilePathHelper.requestHttpPathToLocalPath(tmpProjectFile)
                        val tmpProjectFilePath = FilePathHelper.requestPathToLocalPath(localPath)
                        val fileId = callbackParams[2].asString
                        val shotProjectFile = callbackParams[3].asString
                        val localPathShot = FilePathHelper.requestHttpPathToLocalPath(shotProjectFile)
                        val shotProjectFilePath = FilePathHelper.requestPathToLocalPath(localPathShot)
                        val extId = if(callbackParams.size() > 4) callbackParams[4].asString else ""

                        val favoriteFolder = callbackParams[5].asString
                        val tempName = if (projectName.isEmpty()) {
                            "untitled"
                        } else projectName
                        // An empty fileId becomes now, -1 parses to -1 and updateId then falls
                        // back to now, and any other number is reused. Example: "" and "-1" give
                        // now and "42" gives 42, while non-numeric text throws in toLong.
                        val tmpDBId = if (fileId.isNotEmpty()) fileId.toLong() else System.currentTimeMillis();
                        val updateId = if(tmpDBId >= 0) tmpDBId else System.currentTimeMillis()
                        var saveInfo: ProjectInfo? = null
                        // Empty and -1 both mean a new project; otherwise the row for updateId is
                        // refreshed. As in saveTempXCS, a missing row leaves saveInfo null and
                        // ends in the database error reply.
                        if (fileId.isEmpty() || fileId == "-1") {
                            val createDate = Date()
                            val updateDate = Date()
                            saveInfo = ProjectInfo(updateId, tempName, createDate, updateDate, 0, extId)
                        } else {
                            saveInfo = projectRepository.getById(updateId.toString())
                            saveInfo?.updateDate = Date()
                            saveInfo?.fileName = tempName
                            saveInfo?.extId = extId
                        }

                        val oldTempFile = File(tmpProjectFilePath)
                        val dstTempFile = File("$localFileStart${File.separator}$updateId.xcs")
                        // Moved into project/<updateId>.xcs, replacing an older version. If the
                        // target is missing, the request ends with an error before the screenshot,
                        // folders or database are touched.
                        renameTo(oldTempFile, dstTempFile)
                        if (!dstTempFile.exists()) {
                            rpcInstructionSend.sendError(request,0,"保存文件失败")
                            return@handleRequest
                        }

                        if (shotProjectFilePath.isNotEmpty()){
                            saveShotImage(shotProjectFilePath, updateId.toString())
                        }

                        // 将多画布截图文件夹复制到项目目录
                        val multiCanvasShotDir = localMultiCanvasShotFileStart  + "/" + favoriteFolder
                        // The project's image folder is rebuilt rather than merged. The old
                        // project/<updateId> folder is removed first and the multi-canvas folder
                        // named by favoriteFolder is copied in if it exists, so images deleted
                        // while editing do not survive the save.
                        val projectDir = "$myProjectPath/$updateId"

                        // 清除项目目录下旧的文件夹
                        val oldProjectDir = File(projectDir)
                        if (oldProjectDir.exists()) {
                            deleteRecursive(oldProjectDir)
                        }
                        // 需要处理多编的文件夹
                        val multiCanvasDir = File(multiCanvasShotDir)
                        if (multiCanvasDir.exists()) {
                            FileHelper.copyDir(multiCanvasShotDir, projectDir)
                        }
                        try {
                            // One insert serves new and updated rows. The reply is the Project
                            // view built from the saved row, with web paths, file size and
                            // screenshot path.
                            projectRepository.insert(saveInfo)
                            rpcInstructionSend.sendResponse(request, projectInfo2Project(saveInfo!!))
                        }catch (e: Exception) {
                            rpcInstructionSend.sendError(request,0,"保存数据库失败")
                        }
                    }
                    "importXCS" -> {
                        // Parameters: name (empty means the file name), source path and optional
                        // extId. The source file is moved, not copied, into project/<millis>.xcs,
                        // so it disappears from its old place.
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        val projectName = callbackParams[0].asString

                        val tmpProjectFile = callbackParams[1].asString
                        val extId = if(callbackParams.size() > 2) callbackParams[2].asString else ""
                        val updateId = System.currentTimeMillis()
                        val fromFilePath = FilePathHelper.requestPathToLocalPath(tmpProjectFile)
                        val importFile = File(fromFilePath)


                        // 名称为空时使用文件名
                        val tempName = if (TextUtils.isEmpty(projectName)) {
                            FileUtil.getFileName(importFile.name)
                        } else projectName

                        val saveProjectPath = "$localFileStart${File.separator}$updateId.xcs"

                        val dstTempFile = File(saveProjectPath)
                        renameTo(importFile, dstTempFile)

                        val createDate = Date()
                        val updateDate = Date()
                        val saveInfo =
                            ProjectInfo(updateId, tempName, createDate, updateDate, 0, extId)

                        projectRepository.insert(saveInfo)
                        // The reply is the ProjectInfo record itself, not the Project view that
                        // saveXCS sends.
                        rpcInstructionSend.sendResponse(request, saveInfo)
                    }
                    "getTmpProjectInfo" -> {
                        // 只需要获取缓存文件信息就行了
                        val list = tmpRepository.getAll()
                        val map = HashMap<String, Any?>()
                        val tmpProjectFilePath = "$tmpProjectPath/$tmpProjectFileName"
                        // An empty map is sent unless a row exists and the autosave file is still
                        // on disk. Only the first row is read, as autoSave2Tmp keeps a single row.
                        if (list != null && list.isNotEmpty() && File(
                                tmpProjectFilePath
                            ).exists()
                        ) {
                            val project = list[0]
                            map["fileId"] = project.fileId
                            map["fileName"] = project.fileName
                            map["filePath"] = "" + FilePathHelper.localPathToWebPath(tmpProjectFilePath)
                        }
                        rpcInstructionSend.sendResponse(request, map)
                    }
                    "isTmpExists" -> {
                        // 只需要获取缓存文件信息就行了
                        val list = tmpRepository.getAll()
                        // Looks only at rows, not at the file, so it can be true while
                        // getTmpProjectInfo sends an empty map.
                        val isExists = (list != null && list.isNotEmpty())
                        rpcInstructionSend.sendResponse(request, isExists)
                    }
                    "autoSave2Tmp" -> {
                        // 只需要记录自动保存文件信息和文件名信息
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        // Parameters: path of the freshly written file, project fileId (empty is
                        // stored as "-1") and name (empty is stored as untitled).
                        val newProjectPath = callbackParams[0].asString
                        val fileId = callbackParams[1].asString
                        val fileName = callbackParams[2].asString

                        val realPath = FilePathHelper.requestHttpPathToLocalPath(newProjectPath)
                        val tempFileId = if (fileId.isEmpty()) "-1" else fileId
                        val tempName = if (fileName.isEmpty()) {
                            "untitled"
                        } else fileName

                        val newPathFile = File("$tmpProjectPath${File.separator}$tmpProjectFileName")

                        // The written file replaces the single autosave file by a move. The one
                        // TmpInfo row is then updated in place, or created on first use, with
                        // exist set to 1, and the reply is the fixed file name.
                        renameTo(File(realPath), newPathFile)
                        val localTmpRecord = tmpRepository.getAll()
                        if (localTmpRecord != null && localTmpRecord.isNotEmpty()) {
                            val project = localTmpRecord[0]
                            project.fileId = tempFileId
                            project.fileName = tempName
                            project.exist = 1
                            tmpRepository.update(project)
                        } else {
                            tmpRepository.insert(TmpInfo(0, tempFileId, tempName, 1))
                        }
                        rpcInstructionSend.sendResponse(request, tmpProjectFileName)
                    }
                    "deleteTmp" -> {
                        // Removes every autosave row and the file, so isTmpExists and
                        // getTmpProjectInfo report nothing afterwards.
                        val tmpProjectFilePath = "$tmpProjectPath/$tmpProjectFileName"
                        tmpRepository.deleteAll()
                        FileUtil.deleteFile(tmpProjectFilePath)
                        rpcInstructionSend.sendResponse(request, true)
                    }
                    "getTmpProjectPath" -> {
                        val tmpProjectFilePath = "$tmpProjectPath/$tmpProjectFileName"
                        // The web path is sent whether or not the autosave file exists.
                        rpcInstructionSend.sendResponse(request,FilePathHelper.localPathToWebPath(tmpProjectFilePath))
                    }
                    "saveImageToAlbum" -> {
                        // 图片地址 http开头的

                        val params = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        val path = params[0].asString
                        val realFilePath = FilePathHelper.requestHttpPathToLocalPath(path)
                        // decodeFile returns null for a missing or undecodable file, in which case
                        // the !! below throws. The bitmap is recycled once the gallery copy is
                        // written.
                        val bitmap = BitmapFactory.decodeFile(realFilePath)
                        val fileName = FileUtil.getFileName(realFilePath)
                        FileHelper.saveImageToGallery(activity, bitmap!!, fileName)
                        bitmap.recycle()
                        rpcInstructionSend.sendResponse(request,true)
                    }
                    "buildResources" -> {
                        val dir =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        rpcInstructionSend.sendResponse(request, AssetResourceHelper.getTargetFilePath(activity, dir))
                    }

                    "writeJSON" -> {
                        val params = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )
                        val path = params[0].asString
                        val realFilePath = FilePathHelper.requestPathToLocalPath(path)
                        val data = params[1].asString
                        // 删除文件
                        val dest = File(realFilePath)
                        // The old file is removed so the new content starts from an empty file;
                        // the reply is the local path written.
                        if (dest.exists()) {
                            dest.delete()
                        }
                        FileUtil.writeFileR(data, realFilePath)
                        rpcInstructionSend.sendResponse(request, realFilePath)
                    }

                    "copyFile" -> {
                        val params = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )
                        val sourcePath = params[0].asString
                        val localPath = FilePathHelper.requestPathToLocalPath(sourcePath)
                        val targetPath = params[1].asString
                        val targetPathLocal = FilePathHelper.requestPathToLocalPath(targetPath)
                        val targetFile = File(targetPathLocal)
                        // Both paths go through requestPathToLocalPath and an existing target is
                        // removed first; the reply is true without checking the copy.
                        if (targetFile.exists()) {
                            targetFile.delete()
                        }
                        FileHelper.copyFile(localPath, targetPathLocal)
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "exists" -> {
                        // 判断文件存不存在

                        val path =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        val realFilePath = FilePathHelper.requestPathToLocalPath(path)
                        val realProjectFile = File(realFilePath)
                        rpcInstructionSend.sendResponse(request, realProjectFile.exists())
                    }

                    "statFile" -> {
                        val path =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        val localPath = FilePathHelper.requestPathToLocalPath(path)
                        // Sizes and times come from FileHelper; for a missing path, isDirectory
                        // and isFile are both false.
                        rpcInstructionSend.sendResponse(request, mapOf(
                            "size" to FileHelper.fileLength(localPath),
                            "birthtimeMs" to FileHelper.fileCreateTime(localPath),
                            "mtimeMs" to FileHelper.fileLastModified(localPath),
                            "isDirectory" to File(localPath).isDirectory,
                            "isFile" to File(localPath).isFile
                        ))
                    }

                    "unzipFile" -> {
                        val params = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        val sourcePath = params[0].asString

                        val sourcePathLocal = FilePathHelper.requestPathToLocalPath(sourcePath)

                        // toString gives the JSON text of the element, so a JSON null reads as
                        // null and an empty string as two quote marks. Those cases unpack into a
                        // new millis-named folder beside the archive. Example: /d/a.zip with a
                        // null target unpacks into /d/<millis>.
                        var targetPath = params[1].toString()

                        val sourceFile = File(sourcePathLocal)

                        targetPath = if (targetPath == "null" || targetPath == "\"\"" || TextUtils.isEmpty(targetPath)) {
                            sourceFile.parent + File.separator + System.currentTimeMillis()
                        } else {
                            params[1].asString
                        }

                        val targetPathLocal = FilePathHelper.requestPathToLocalPath(targetPath)


                        // The archive is deleted only after a successful unpack, and the reply is
                        // the local target folder. A failure keeps the archive and answers error
                        // -1001.
                        val success = UnzipUtil.unpackZip(sourceFile.parent, sourceFile.name, targetPathLocal)
                        if (!success) {
                            rpcInstructionSend.sendError(request, -1001, "ext fail")
                            return@handleRequest
                        }
                        sourceFile.delete()
                        rpcInstructionSend.sendResponse(request, targetPathLocal)
                    }

                    "unzipGzToDir" -> {
                        val params = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                        val sourcePath = params[0].asString
                        val sourcePathLocal = FilePathHelper.requestPathToLocalPath(sourcePath)

                        var targetPath = params[1].toString()

                        val sourceFile = File(sourcePathLocal)

                        // Same default target rule as unzipFile.
                        targetPath = if (targetPath == "null" || targetPath == "\"\"" || TextUtils.isEmpty(targetPath)) {
                            sourceFile.parent + File.separator + System.currentTimeMillis()
                        } else {
                            params[1].asString
                        }

                        val targetPathLocal = FilePathHelper.requestPathToLocalPath(targetPath)

                        // Unlike unzipFile, the reply is the boolean true rather than the target
                        // path; the source archive is still deleted after success.
                        val success = UnzipUtil.unTarGzFileToDir(sourcePathLocal, targetPathLocal)
                        if (!success) {
                            rpcInstructionSend.sendError(request, -1001, "ext fail")
                            return@handleRequest
                        }
                        sourceFile.delete()
                        rpcInstructionSend.sendResponse(request, success)
                    }

                    "read2String" -> {
                        val path =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        val realPath = FilePathHelper.requestPathToLocalPath(path)
                        val realPathFile = File(realPath)
                        // A missing file is answered with an empty string, not an error, so
                        // callers see it the same as an empty file.
                        if (!realPathFile.exists()) {
                            rpcInstructionSend.sendResponse(request, "")
                            return@handleRequest
                        }
                        val data = FileUtil.readFileI(realPath)
                        rpcInstructionSend.sendResponse(request, data)
                    }

                    "appendFileSync" -> {
                        // 写入文件内容：clear_append 为 true 时把 data 写在原内容之前，为 false 时追加到文件末尾
                        val params = InstructionParse.gson.fromJson(request.params, JsonArray::class.java)
                        val path = params[0].asString
                        val data = params[1].asString
                        val localPath = FilePathHelper.requestPathToLocalPath(path)
                        val clearAppend = params[2].asBoolean
                        // Example: the file holds B and data is A. clear_append true writes AB
                        // with append off, while false appends A and gives BA.
                        FileUtil.writeFileO(if (clearAppend) (data + FileUtil.readFileR(localPath)) else data, localPath, !clearAppend)
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "write" -> {
                        val params =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )
                        val path = params[0].asString
                        val localPath = FilePathHelper.requestPathToLocalPath(path)
                        val data = params[1].asString
                        val flag = params[2].asBoolean
                        // With flag false the converted path is taken as relative to the app root
                        // and prefixed with it; with true it is used as is. Example: flag false
                        // and a converted path a/b.txt give <appRoot>/a/b.txt.
                        val realFilePath = if (!flag) FileUtil.getAppRootPth(activity) + File.separator + localPath else localPath
                        val dest = File(realFilePath)
                        if (dest.exists()) {
                            dest.delete()
                        }
                        // createNewFile does not create parent folders, so the parent must already
                        // exist or an IOException is thrown. The reply reports whether the file
                        // exists after writing.
                        dest.createNewFile()
                        dest.writeText(data)
                        rpcInstructionSend.sendResponse(request, dest.exists())
                    }

                    "readdirSync" -> {
                        val path =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        val localPath = FilePathHelper.requestPathToLocalPath(path)
                        // File.list gives bare names, not paths, and null when the path is not a
                        // readable directory.
                        rpcInstructionSend.sendResponse(request, File(localPath).list())
                    }

                    "zipFiles" -> {
                        val params =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )
                        val paths = params[0].asJsonArray
                        val targetPath = params[1].asString
                        val localTargetPath = FilePathHelper.requestPathToLocalPath(targetPath)
                        val targetFile = File(localTargetPath)
                        if (targetFile.exists()) {
                            targetFile.delete()
                        }
                        var fos: FileOutputStream? = null
                        var zos: ZipOutputStream? = null
                        // All listed paths go into one archive through FileHelper.addToZipFile.
                        // Both streams are closed in either outcome, and only IOException becomes
                        // a false reply.
                        try {
                            fos = FileOutputStream(File(localTargetPath))
                            zos = ZipOutputStream(fos)

                            for (pathElement in paths) {
                                val realFilePath = FilePathHelper.requestPathToLocalPath(pathElement.asString)
                                val file = File(realFilePath)
                                FileHelper.addToZipFile(file, zos)
                            }

                            zos.close()
                            fos.close()
                            println("文件夹压缩完成: $localTargetPath")
                            rpcInstructionSend.sendResponse(request, true)
                        } catch (e: IOException) {
                            zos?.close()
                            fos?.close()
                            rpcInstructionSend.sendResponse(request, false)
                        }
                    }

                    "emptyDirSync" -> {
                        val path =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        val localPath = FilePathHelper.requestPathToLocalPath(path)
                        FileUtil.emptyDir(localPath)
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "removeSync" -> {
                        val path =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        val realPath = FilePathHelper.requestPathToLocalPath(path)
                        // Deletes the path and everything beneath it. A missing path is not an
                        // error, and the reply is 1 rather than true.
                        deleteRecursive(File(realPath))
                        rpcInstructionSend.sendResponse(request, 1)
                    }

                    "delete" -> {
                        // 文件
                        val path =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        val realPath = FilePathHelper.requestPathToLocalPath(path)
                        val file = File(realPath)
                        // Files go through FileUtil.deleteFile; folders, and paths that do not
                        // exist, go through deleteRecursive.
                        if (file.isFile) {
                            FileUtil.deleteFile(realPath)
                        } else {
                            deleteRecursive(file)
                        }
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "deleteDictory" -> {
                        val params = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )
                        params[0].asString
                        val folder = params[1].asString
                        // folder is appended to the app root with no separator, so it has to start
                        // with one. Example: "/cache" gives <appRoot>/cache.
                        val folderPath = FileUtil.getAppRootPth(activity) + folder
                        val folderFile = File(folderPath)
                        if (!folderFile.exists()) {
                            XCSLog.d("TAG", "deleteDictory 文件夹不存在")
                            rpcInstructionSend.sendError(request, -1, "deleteDictory 文件夹不存在")
                            return@handleRequest
                        }
                        if (!folderFile.isDirectory) {
                            XCSLog.d("TAG", "deleteDictory 不是一个文件夹")
                            rpcInstructionSend.sendError(request, -1, "deleteDictory 不是一个文件夹")
                            return@handleRequest
                        }
                        // deleteAll removes the files inside; the reply is true once the folder
                        // checks have passed.
                        deleteAll(folderFile)
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "calculateMd5" -> {
                        // 文件
                        val filePath =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        val localPath = FilePathHelper.requestPathToLocalPath(filePath)
                        val md5 = MD5Checksum.getMD5Checksum(localPath)
                        rpcInstructionSend.sendResponse(request, md5)
                    }

                    "getAppPath" -> {
                        // 获取保存文件所在文件夹路径，结尾是/，字前面加了个 localhost/
                        rpcInstructionSend.sendResponse(request, "${FilePathHelper.localFileStart}${File.separator}${FileUtil.getAppRootFile(activity)}${File.separator}")
                    }

                    "downloadFile" -> {
                        // 参数：下载地址、本地保存路径、downloadFileId（取消下载时使用）
                        val params =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )
                        val downloadUrl = params[0].asString
                        var filename = params[1].asString
                        // Parameters: URL, destination path and downloadFileId, the key that
                        // cancelDownloadFile later hands to MultiCloudDownload.cancelDownload.
                        val downloadFileId = params[2].asString
                        filename = FilePathHelper.requestPathToLocalPath(filename)
                        val destinationFile = File(filename)
                        // Parent folders are created so the download can open the destination
                        // file.
                        val parentDir = destinationFile.parentFile
                        if (!parentDir.exists()) {
                            parentDir.mkdirs()
                        }
                        MultiCloudDownload.downloadProjectFile(downloadFileId, destinationFile, downloadUrl ,object : MultiCloudCallback {
                            override fun onSuccess(
                                id: String,
                                result: String
                            ) {
                                rpcInstructionSend.sendCallback(request, filename)
                            }

                            override fun onFailure(id: String, error: String, code: Int) {
                                rpcInstructionSend.sendCallback(request, code)
                            }

                            override fun onProgress(id: String, progress: String) {
                                rpcInstructionSend.sendCallback(request, progress)
                            }

                        })
                        // The true reply only means the download started. Success then sends the
                        // local destination path, and progress strings or the failure code follow
                        // as callbacks.
                        rpcInstructionSend.sendResponse(request, true)

                    }

                    "cancelDownloadFile" -> {
                        //取消下载 根据downloadFileId
                        val downloadFileId =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asString
                        // Stops the MultiCloudDownload task that downloadFile started with the
                        // same downloadFileId.
                        MultiCloudDownload.cancelDownload(downloadFileId)
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "uploadXcs" -> {
                        // 云上传：baseUrl、apiUrl、项目 fileId、token、上传目录
                        val params =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )
                        val baseUrl = params[0].asString
                        val apiUrl = params[1].asString
                        val projectFileId = params[2].asString

                        val token = params[3].asString
                        // Parameters: base URL, API URL, project fileId, token and appendExtra,
                        // the middle folder of the remote path.
                        val appendExtra = params[4].asString
                        val project = projectRepository.getById(projectFileId)
                        val uuid = UUID.randomUUID().toString()

                        if (project == null) {
                            rpcInstructionSend.sendError(request, 0, "根据fileId查询项目失败")
                            return@handleRequest
                        }
                        // The project row supplies the display name and extId sent with the
                        // upload, and the local .xcs path is rebuilt from its fileId.
                        val projectPath = "$localFileStart/${project.fileId}.xcs"
                        val file = File(projectPath)
                        // Each upload gets a new random name. Example: appendExtra u1 and uuid ab
                        // give XcsApp/u1/ab.xcs, with the screenshot at XcsApp/u1/ab.png.
                        val aliCloudPath = "XcsApp${File.separator}${appendExtra}${File.separator}$uuid.xcs"
                        var shotFilePath = "$localShotImageStart${File.separator}$projectFileId$projectShotSuffix"
                        val shotFile = File(shotFilePath)
                        // Without a local screenshot only the project is uploaded. With one,
                        // uploadShotFile sends the image first and ShotFileUploadCallback then
                        // starts uploadProjectFile with the image's result.
                        if (!shotFile.exists()) {
                        uploadProjectFile(
                            fileName = project.fileName,
                            baseUrl = baseUrl,
                            xcsFile = file,
                            toPathXcs = aliCloudPath,
                            token = token,
                            apiUrl = apiUrl,
                            deviceExtID = project.extId ?: "",
                            rpcRequest = request
                        )
                        }else{
                            val aliCloudShotPath = "XcsApp${File.separator}${appendExtra}${File.separator}$uuid$projectShotSuffix"
                            val shotBase64 = Base64Util.readBase64FromFile(shotFilePath)
                            // A screenshot that exists but cannot be read as base64 ends the
                            // request with an error, and nothing is uploaded.
                            if (shotBase64 != null) {
                                uploadShotFile(
                                    aliCloudShotPath,
                                    project.fileName,
                                    file,
                                    aliCloudPath,
                                    shotBase64,
                                    baseUrl,
                                    token,
                                    apiUrl,
                                    project.extId ?: "",
                                    request
                                )
                            } else {
                                rpcInstructionSend.sendError(request, 0, "读取截图失败")
                            }
                        }
                    }

                    "uploadXcsFromSystem" -> {
                        val params =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )

                        // Every parameter is read with safeGetParam and defaults to an empty
                        // string, so missing entries do not throw here.
                        val baseUrl = params.safeGetParam(0)?.asString ?: ""
                        val apiUrl = params.safeGetParam(1)?.asString ?: ""
                        val fromFilePath = params.safeGetParam(2)?.asString ?: ""

                        val token = params.safeGetParam(3)?.asString ?: ""
                        val appendExtra = params.safeGetParam(4)?.asString ?: ""
                        // removeLocalPath turns the request path into a file path. The file must
                        // exist and its name must end in .xcs.
                        val projectPath = fromFilePath.removeLocalPath()
                        val uuid = UUID.randomUUID().toString()
                        val file = File(projectPath)
                        if (!file.exists()) {
                            rpcInstructionSend.sendError(request, 0, "xcs文件不存在")
                            return@handleRequest
                        } else {
                            if (!file.name.endsWith(".xcs")) {
                                rpcInstructionSend.sendError(request, 0, "请选择xcs文件")
                                return@handleRequest
                            }
                        }

                        var imageBase64 = ""
                        // The .xcs is parsed as JSON, and a top-level cover entry becomes bare
                        // base64 through getRealBase64. Any read or parse failure is swallowed by
                        // runCatching and only means no screenshot is uploaded.
                        kotlin.runCatching {
                            val fileTextContent = file.readText()
                            val jsonMap = GsonGetHelper.gson.fromJson(fileTextContent, Map::class.java)
                            imageBase64 = if(jsonMap.containsKey("cover")) {
                                jsonMap["cover"].toString().getRealBase64()
                            }else {
                                ""
                            }
                        }
                        val aliCloudPath = "XcsApp${File.separator}${appendExtra}${File.separator}$uuid.xcs"
                        // With a cover the image is uploaded first, as in uploadXcs. The name sent
                        // is the file name without extension, and no device extId is passed.
                        if (!TextUtils.isEmpty(imageBase64)) {
                            val shotPath = "XcsApp${File.separator}${appendExtra}${File.separator}$uuid$projectShotSuffix"
                            uploadShotFile(
                                shotPath,
                                file.getFileNameWithoutExtension(),
                                file,
                                aliCloudPath,
                                imageBase64,
                                baseUrl,
                                token,
                                apiUrl,
                                "",
                                request
                            )
                        } else {
                            uploadProjectFile(
                                fileName = file.getFileNameWithoutExtension(),
                                baseUrl = baseUrl,
                                xcsFile = file,
                                toPathXcs = aliCloudPath,
                                token = token,
                                apiUrl = apiUrl,
                                deviceExtID = "",
                                rpcRequest = request
                            )
                        }
                    }

                    "cancelUploadXcsFromSystem" -> {
                        //上传滑块手动取消按钮
                        CloudUpload.instance.performCancelState(true)
                        // The cancel flag is raised before cancelling so
                        // ProjectUploadCallback.onFailure reports -3 for the aborted upload
                        // instead of -1; that callback clears the flag again.
                        CloudUpload.instance.cancelUpload()
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "cancelUploadXcs" -> {
                        //上传滑块手动取消按钮
                        CloudUpload.instance.performCancelState(true)
                        CloudUpload.instance.cancelUpload()
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "cancelDownloadXcs" -> {
                        //取消下载
                        CloudDownload.cancelDownload()
                        // Cancels the CloudDownload used by downloadXcs and openCloudXcs; the
                        // reply is true at once.
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "saveImage" -> {
                        // 图片保存
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )
                        val requestPath = callbackParams[0].asString
                        val localPath = FilePathHelper.requestPathToLocalPath(requestPath)
                        val imageBase64 = callbackParams[1].asString
                        // Only a PNG data URL prefix is removed. Any other prefix stays and is
                        // passed to base64ToFile as part of the data.
                        val base64 = imageBase64.removePrefix("data:image/png;base64,")
                        val shotFile = File(localPath)
                        Base64Util.base64ToFile(base64, shotFile)
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "selectPhotoFromSystem" -> {
                        // Shares picRequest with openDialog. The chooser accepts images and videos
                        // and allows several picks, and the reply comes with the activity result
                        // for REQUEST_SELECT_PHOTO_FROM_SYSTEM.
                        picRequest = request
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.type = "*/*"
                        intent.putExtra(
                            Intent.EXTRA_MIME_TYPES, arrayOf(
                                "image/*",
                                "video/*"
                            )
                        )
                        //网页多选
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        activity.startActivityForResult(
                            Intent.createChooser(intent, "选择图片或视频"),
                            NewMainActivity.REQUEST_SELECT_PHOTO_FROM_SYSTEM
                        )
                    }

                    "selectPhoto" -> {
                        // Without an imagePickerProvider nothing is shown and no reply is sent.
                        // Otherwise ImagePathListener answers with a service path for the image,
                        // or error -1 on cancel.
                        val imagePicker = XCSContext.imagePickerProvider
                        imagePicker?.showImagePicker(activity,
                            ImagePathListener(this@FileHelperRpcExtend, request))

                    }

                    "selectPhotoConvertBase64" -> {
                        // Same flow, but PhotoBase64Listener answers with the image content as
                        // base64.
                        val imagePicker = XCSContext.imagePickerProvider
                        imagePicker?.showImagePicker(activity,
                            PhotoBase64Listener(this@FileHelperRpcExtend, request))

                    }

                    "writeGCode" -> {
                        val params = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )
                        val localPath = params[0].asString
                        val realFilePath = FilePathHelper.requestPathToLocalPath(localPath)
                        // gcodeStr is a field, so the last chunk stays on this instance after the
                        // request.
                        gcodeStr = params[1].asString
                        val isFinish = params[2].asBoolean

                        // G-code arrives in chunks written through a stream that GCodeWriteStream
                        // keeps per path, until a chunk comes with isFinish true. A path already
                        // marked finished is deleted first, so the next chunk to it starts a new
                        // file instead of extending the finished one.
                        if (GCodeWriteStream.isWriteFinish(realFilePath)) {
                            //文件写完了，重新写进去
                            val file = File(realFilePath)
                            if (file.exists()) {
                                file.delete()
                            }
                        }
                        val os = GCodeWriteStream.getWriteStream(realFilePath)
                        os.write(gcodeStr.toByteArray())
                        if (isFinish) {
                            GCodeWriteStream.setWriteFinish(realFilePath)
                        }

                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "getAllXcsFile" -> {
                        rpcInstructionSend.sendResponse(request, getAllProject())
                    }

                    "cancelUploadGcode" -> {
                        // 取消上传
                        OkHttpUpload.cancelUpload()
                        // Cancels uploads started by uploadGcode through OkHttpUpload; the reply
                        // is true at once.
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "getXcsFileInfo" -> {
                        val id = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )[0].asString

                        val project = projectRepository.getById(id)

                        if (project != null) {
                            val realProject = projectInfo2Project(project)
                            rpcInstructionSend.sendResponse(request, realProject)
                            return@handleRequest
                        }

                        // An unknown id is answered with null, not an error.
                        rpcInstructionSend.sendResponse(request,null)

                    }

                    "getAllTempXcsFile" -> {
                        rpcInstructionSend.sendResponse(request, getAllTempProject())
                    }

                    "deleteAllTempXcsFile" -> {
                        multiProjectRepository.deleteAll()
                        // Removes every temp row and the whole temp_project folder, screenshots
                        // included; the multi-canvas image folders are left.
                        deleteRecursive(File(localTempFileStart))
                        rpcInstructionSend.sendResponse(request, 1)
                    }

                    "deleteXCS" -> {
                        val projectId = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )[0].asString

                        // An empty id answers false before toLong could throw on it.
                        if (projectId.isEmpty()) {
                            rpcInstructionSend.sendResponse(request, false)
                            return@handleRequest
                        }
                        val projectPath = "$localFileStart${File.separator}$projectId.xcs"
                        val projectShotPath =
                            "$localShotImageStart${File.separator}$projectId$projectShotSuffix"
                        // Deletion is given a ProjectInfo built from the id, which must be
                        // numeric. On a result of zero or more, the .xcs, its screenshot and the
                        // project's image folder are removed too.
                        val success = projectRepository.delete(
                            ProjectInfo(
                                projectId.toLong(),
                                "",
                                Date(),
                                Date(),
                                0,
                                null
                            )
                        )

                        if(success >= 0) {
                            FileUtil.deleteFile(projectPath)
                            FileUtil.deleteFile(projectShotPath)
                            val projectFolder = "$myProjectPath/$projectId"
                            val projectDir = File(projectFolder)
                            deleteRecursive(projectDir)
                        }
                        rpcInstructionSend.sendResponse(request, success >= 0)
                    }

                    "copyXCS" -> {
                        val projectId = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )[0].asString

                        if (projectId.isEmpty()) {
                            rpcInstructionSend.sendResponse(request, false)
                            return@handleRequest
                        }

                        val oldProject = projectRepository.getById(projectId)

                        if (oldProject == null) {
                            rpcInstructionSend.sendResponse(request, false)
                            return@handleRequest
                        }
                        // The copy gets a new millis id with the original's name and extId. The
                        // .xcs copy must succeed, since copyXcsFile deletes a partial target on
                        // error, while a missing screenshot is skipped. The project's image folder
                        // is not copied.
                        val fileName = System.currentTimeMillis()


                        // 复制xcs文件
                        copyXcsFile("$localFileStart${File.separator}$projectId.xcs", fileName.toString())
                        if (!File("$localFileStart${File.separator}$fileName.xcs").exists()) {
                            rpcInstructionSend.sendResponse(request, false)
                            return@handleRequest
                        }

                        // 复制图片
                        copyXcsShotFile("$localShotImageStart${File.separator}$projectId.png", fileName.toString())

                        val newProjectName = oldProject.fileName

                        val createDate = Date()
                        val updateDate = Date()
                        val saveInfo = ProjectInfo(fileName, newProjectName, createDate, updateDate, 0, oldProject.extId)
                        val success = projectRepository.insert(saveInfo)
                        // A null insert result is answered as false; otherwise any result of zero
                        // or more counts as success.
                        rpcInstructionSend.sendResponse(request,if(success != null) success >= 0 else false)
                    }

                    "getMultiCanvasShotImgPath" -> {
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        val fileName = callbackParams[0].asString
                        val fileId = callbackParams[1].asString
                        // Only builds the path; the image may not exist.
                        val shotFilePath = "$localMultiCanvasShotFileStart/$fileName/$fileId.jpg"
                        rpcInstructionSend.sendResponse(request, FilePathHelper.localPathToWebPath(shotFilePath))
                    }

                    "saveMultiCanvasShotImg" -> {
                        // 图片保存到临时文件地址
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )
                        val folder = callbackParams[0].asString
                        val fileId = callbackParams[1].asString
                        val url = callbackParams[2].asString
                        val oldFileName = FilePathHelper.requestHttpPathToLocalPath(url)

                        val shotFilePath = "$localMultiCanvasShotFileStart/$folder/$fileId.jpg"
                        // Example: folder 1700 and fileId 3 give multi_canvas_image/1700/3.jpg.
                        // renameTo removes whatever createFile left there and moves the uploaded
                        // image in, and the reply is its web path.
                        FileUtil.createFile(shotFilePath)
                        renameTo(File(oldFileName), File(shotFilePath))

                        rpcInstructionSend.sendResponse(request, FilePathHelper.localPathToWebPath(shotFilePath))
                    }

                    "deleteMultiCanvasShotImg" -> {
                        /**
                         * 删除设置页面的需要删除的图片，或多边形设置删除的图片
                         * fileId：图片对应的项目ID
                         * index: 文件名（时间戳）
                         */
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )
                        val tempFileId = callbackParams[0].asString
                        val index = callbackParams[1].asString
                        val shotFilePath = "$localMultiCanvasShotFileStart/$tempFileId/$index.jpg"
                        // The reply is true whether or not a file was removed.
                        File(shotFilePath).delete()
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "updateTempXcsInfo" -> {
                        // 更新缓存项目表中的属性
                        val params =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )
                        val tempFileId = params[0].asString
                        val cloudFileId = params[1].asString
                        val projectName = params[2].asString
                        val extId = params[3].asString
                        val extInstanceId = params[4].asString
                        val powerInfo = params.safeGetParam(5)?.asString ?: ""

                        // cloudFileId must be numeric for toLong. A missing temp row is answered
                        // with 0; otherwise the repository's update result is sent as it is.
                        val saveInfo: MultiProjectInfo? = multiProjectRepository.getById(tempFileId)
                        if (saveInfo != null) {
                            saveInfo.fileId = cloudFileId.toLong()
                            saveInfo.fileName = projectName
                            saveInfo.extId = extId
                            saveInfo.extInstanceId = extInstanceId
                            saveInfo.extraInfo = saveInfo.savePowerInfo(powerInfo)
                            val success = multiProjectRepository.update(saveInfo)
                            rpcInstructionSend.sendResponse(request,success)
                            return@handleRequest
                        }

                        rpcInstructionSend.sendResponse(request, 0)
                    }

                    "renameXCS" -> {
                        // 重命名项目
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )
                        val tempFileId = callbackParams[0].asString
                        val newProjectName = callbackParams[1].asString
                        // An empty id or name is refused, as is an unknown id; both cases answer
                        // false.
                        if (tempFileId.isEmpty() || newProjectName.isEmpty()) {
                            rpcInstructionSend.sendResponse(request, false)
                            return@handleRequest
                        }
                        val oldProject = projectRepository.getById(tempFileId)
                        if (oldProject == null) {
                            rpcInstructionSend.sendResponse(request, false)
                            return@handleRequest
                        }
                        oldProject.fileName = newProjectName
                        // Only the name changes; updateDate is left as it was, unlike in saveXCS.
                        val success = projectRepository.updateProject(oldProject)
                        rpcInstructionSend.sendResponse(request,success >= 0)
                    }

                    "compressImage" -> {
                        // 参数：原图地址、保存地址、压缩质量（0~1，默认 90）
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        val oldFilePath = callbackParams[0].asString
                        val localOldFilePath = FilePathHelper.requestPathToLocalPath(oldFilePath)
                        val newFilePath = callbackParams[1].asString
                        val localNewFilePath = FilePathHelper.requestPathToLocalPath(newFilePath)
                        // Quality is scaled from 0..1 to the 0..100 range of Bitmap.compress: 0.8
                        // becomes 80, and a missing third parameter gives 90. The output is JPEG
                        // whatever the target extension.
                        val compressRate = if (callbackParams.size() >= 3) {
                            callbackParams[2].asFloat * 100
                        } else {
                            90
                        }
                        val bitmap = BitmapFactory.decodeFile(localOldFilePath)
                        if (bitmap == null) {
                            rpcInstructionSend.sendError(request, -1, "Failed to decode image")
                            return@handleRequest
                        }
                        val dest = File(localNewFilePath)
                        FileUtil.createFile(localNewFilePath)
                        val outputStream = FileOutputStream(dest)
                        bitmap.compress(
                            Bitmap.CompressFormat.JPEG,
                            compressRate.toInt(),
                            outputStream
                        )
                        outputStream.flush()
                        outputStream.close()
                        bitmap.recycle()
                        rpcInstructionSend.sendResponse(request, FilePathHelper.localPathToWebPath(localNewFilePath))
                    }

                    "resizeAndSaveImage" -> {
                        // 保持原比例缩放到目标宽高内，居中绘制在白色背景上
                        val callbackParams = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        // Parameters: source path, target path, and target width and height in
                        // pixels.
                        val oldFilePath = callbackParams[0].asString
                        val localOldFilePath = FilePathHelper.requestPathToLocalPath(oldFilePath)
                        val newFilePath = callbackParams[1].asString
                        val localNewFilePath = FilePathHelper.requestPathToLocalPath(newFilePath)
                        val compressWidth = callbackParams[2].asInt.toFloat()
                        val compressHeight = callbackParams[3].asInt.toFloat()

                        var bitmap = BitmapFactory.decodeFile(localOldFilePath)
                        if (bitmap == null) {
                            rpcInstructionSend.sendError(request, -1, "Failed to decode image")
                            return@handleRequest
                        }

                        val width = bitmap.width.toFloat()
                        val height = bitmap.height.toFloat()

                        var widthScale = width.div(compressWidth)
                        var heightScale = height.div(compressHeight)
                        // The larger ratio is used so the whole image fits inside the target.
                        // Example: 2000x1000 into 500x500 gives ratios 4 and 2, so scale 4 and a
                        // 500x250 image drawn at left 0 and top 125. Smaller sources are enlarged
                        // the same way, and a ratio of exactly 1 skips scaling.
                        widthScale = maxOf(widthScale, heightScale)
                        if (widthScale != 1.0f) {
                            val resizedBitmap = Bitmap.createScaledBitmap(
                                bitmap,
                                (width.div(widthScale)).toInt(),
                                (height.div(widthScale)).toInt(),
                                true
                            )
                            bitmap.recycle()
                            bitmap = resizedBitmap
                        }

                        // The output always has the requested size. The white fill covers the
                        // bands the image leaves, since an ARGB_8888 bitmap starts transparent and
                        // JPEG stores no alpha.
                        val finalBitmap = Bitmap.createBitmap(
                            compressWidth.toInt(),
                            compressHeight.toInt(),
                            Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(finalBitmap)

                        // Fill the canvas with white color
                        val paint = Paint()
                        paint.color = Color.WHITE
                        canvas.drawRect(
                            0f,
                            0f,
                            compressWidth,
                            compressHeight,
                            paint
                        )

                        // Draw the original bitmap onto the canvas, centered
                        val left =
                            (compressWidth - (width.div(widthScale))).div(2f)
                        val top = (compressHeight - (height.div(widthScale))).div(2f)
                        canvas.drawBitmap(bitmap, left, top, null)

                        val dest = File(localNewFilePath)
                        if (!dest.exists()) {
                            FileUtil.createFile(localNewFilePath)
                        }
                        val outputStream = FileOutputStream(dest)
                        // Written as JPEG at quality 100; both bitmaps are recycled after the
                        // write and the reply is true.
                        finalBitmap.compress(
                            Bitmap.CompressFormat.JPEG,
                            100,
                            outputStream
                        )
                        outputStream.flush()
                        outputStream.close()
                        finalBitmap.recycle()
                        bitmap.recycle()
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "getFilesSize" -> {
                        val filePaths = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )[0].asJsonArray

                        var fileSize = 0L

                        // Missing paths add nothing and folders are not walked; the sum is in
                        // bytes.
                        filePaths.forEach {
                            val filePath = it.asString
                            val fileLocalPath = FilePathHelper.requestPathToLocalPath(filePath)
                            val file = File(fileLocalPath)
                            if (file.exists()) {
                                fileSize += file.length()
                            }
                        }

                        rpcInstructionSend.sendResponse(request, fileSize)
                    }

                    "getImagePixelSize" -> {
                        val filePath = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )[0].asString

                        val localPath = FilePathHelper.requestHttpPathToLocalPath(filePath)

                        val file = File(localPath)

                        // A missing file throws instead of sending an error reply.
                        // inJustDecodeBounds fills only the size fields, which stay -1 if the file
                        // cannot be decoded.
                        if (!file.exists()) {
                            throw IllegalArgumentException("File does not exist: $localPath")
                        }

                        // Create BitmapFactory.Options to get image dimensions without loading the bitmap into memory
                        val options = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }

                        // Decode the bitmap to get dimensions
                        BitmapFactory.decodeFile(localPath, options)

                        rpcInstructionSend.sendResponse(request, mapOf(
                            "width" to options.outWidth,
                            "height" to options.outHeight
                        ))
                    }

                    "combineFiles" -> {
                        // 参数：多个文件路径、合并后的目标文件路径
                        XCSLog.d("combineFiles", "combine ${InstructionParse.gson.fromJson(request.params,JsonArray::class.java)[0]}")
                        val paramsTemp =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )[0].asJsonArray

                        XCSLog.d("combineFiles", "combine 222222 $paramsTemp")


                        val destFile = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )[1].asString
                        val realFilePath = FilePathHelper.requestPathToLocalPath(destFile)
                        var fileList: List<String> = listOf()

                        try {
                            // If Gson cannot read the array as List<String>, the list becomes
                            // empty and combineFiles runs with no inputs. Each path is converted
                            // to a local path first, and any exception is answered as false.
                            val result = kotlin.runCatching {
                                Gson().fromJson<List<String>>(
                                    paramsTemp,
                                    object : TypeToken<List<String>>() {}.type
                                )
                            }
                            if (result.isSuccess) {
                                fileList = result.getOrNull()!!
                                XCSLog.d("combineFiles", "combineFiles :success ${fileList.size}")
                            }
                            if (result.isFailure) {
                                fileList = emptyList<String>()
                                XCSLog.d("combineFiles", "combineFiles :failure")
                            }

                            fileList = fileList.map {
                                FilePathHelper.requestPathToLocalPath(it)
                            }.toList()

                            FileHelper.combineFiles(fileList, realFilePath)
                            rpcInstructionSend.sendResponse(request, true)
                        } catch (e: java.lang.Exception) {
                            XCSLog.d("combineFiles", "combine error: $e")
                            rpcInstructionSend.sendResponse(request, false)
                        }
                    }

                    "processImages" -> {
                        // 参数：第一张图、第二张图、输出图路径、第二张图宽高、第二张图坐标
                        val params =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )

                        // Parameters: first image, second image, output path, the second image's
                        // width and height, then its left and top in first-image coordinates.
                        val firstImagePath = params[0].asString
                        val firstImagePathLocalPath =
                            FilePathHelper.requestPathToLocalPath(firstImagePath)
                        val secondImagePath = params[1].asString
                        val secondImagePathLocalPath =
                            FilePathHelper.requestPathToLocalPath(secondImagePath)
                        val outputImagePath = params[2].asString
                        var outputImagePathLocalPath =
                            FilePathHelper.requestPathToLocalPath(outputImagePath)

                        val firstImage = BitmapFactory.decodeFile(firstImagePathLocalPath)
                        // 取中间部分
                        val thirdWidth = firstImage.width / 3
                        val thirdHeight = firstImage.height / 3

                        val firstImageCenter = Bitmap.createBitmap(
                            firstImage,
                            thirdWidth,
                            thirdHeight,
                            thirdWidth,
                            thirdHeight
                        )
                        // 清理内存
                        firstImage.recycle()

                        // The output is at least the crop size and at least the second image's
                        // requested size, and everything below is drawn at five times these
                        // numbers.
                        val outputImageWidth =
                            maxOf(firstImageCenter.width, params[3].asFloat.toInt())
                        val outputImageHeight =
                            maxOf(firstImageCenter.height, params[4].asFloat.toInt())

                        val secondImage = BitmapFactory.decodeFile(secondImagePathLocalPath)


                        val widthScale = 5

                        val heightScale = 5

                        // The second image's position arrives in first-image coordinates, is
                        // shifted by the crop origin, then scaled by 5. Example: crop origin (300,
                        // 200), position (350, 260) and size 100x50 give the rect (250, 300) to
                        // (750, 550).
                        val secondLeft = params[5].asFloat.toInt() - thirdWidth
                        val secondTop = params[6].asFloat.toInt() - thirdHeight
                        val secondRight = secondLeft + params[3].asFloat
                        val secondBottom = secondTop + params[4].asFloat

                        val firstImageRect = Rect(
                            0,
                            0,
                            outputImageWidth * widthScale,
                            outputImageHeight * heightScale
                        )
                        val secondImageRect = Rect(
                            secondLeft * widthScale,
                            secondTop * heightScale,
                            secondRight.toInt() * widthScale,
                            secondBottom.toInt() * heightScale
                        )

                        // 合并两个图片
                        val outputImage = Bitmap.createBitmap(
                            outputImageWidth * widthScale,
                            outputImageHeight * heightScale,
                            Bitmap.Config.ARGB_8888
                        )

                        // 画图
                        val canvas = Canvas(outputImage)
                        // Both images are stretched into their rects: the crop fills the whole
                        // output and the second image fills its own rect. Aspect ratios hold only
                        // if the caller's numbers match them.
                        canvas.drawBitmap(firstImageCenter, null, firstImageRect, null)
                        canvas.drawBitmap(secondImage, null, secondImageRect, null)

                        // FileOutputStream does not create folders, so the output's parent folder
                        // must already exist.
                        val fos = FileOutputStream(outputImagePathLocalPath)
                        outputImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.flush()
                        fos.close()
                        // 清理内存
                        firstImageCenter.recycle()
                        outputImage.recycle()
                        // 清理内存
                        secondImage.recycle()


                        rpcInstructionSend.sendResponse(request,
                        FilePathHelper.localPathToWebPath(outputImagePathLocalPath)
                    )
                    }

                    "copy" -> {
                        // 复制文件或文件夹
                        val params = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        val oldPath = params[0].asString
                        val oldFilePath = FilePathHelper.requestPathToLocalPath(oldPath)
                        val newPath = params[1].asString
                        val newFilePath = FilePathHelper.requestPathToLocalPath(newPath)
                        val oldFile = File(oldFilePath)
                        val newFile = File(newFilePath)


                        //路径相同则不复制
                        if (oldFile.absolutePath == newFile.absolutePath) {
                            rpcInstructionSend.sendResponse(request, true)
                            return@handleRequest
                        }

                        // Missing parent folders of the target are created. A source that is not a
                        // regular file, a missing one included, goes through copyDir.
                        val parentSyncFile: File? = newFile.parentFile
                        if (parentSyncFile != null && !parentSyncFile.exists())
                            parentSyncFile.mkdirs()

                        // 文件夹情况
                        if (oldFile.isFile) {
                            FileHelper.copyFile(oldFilePath, newFilePath)
                        } else {
                            FileHelper.copyDir(oldFilePath, newFilePath)
                        }

                        rpcInstructionSend.sendResponse(request, true)

                    }

                    "copyFileToTemporaryPath" -> {
                        //复制项目到H5的临时工程中。扩展文件
                        val params = InstructionParse.gson.fromJson(
                            request.params,
                            JsonArray::class.java
                        )

                        val filePathUri = params[0].asString
                        val tempPath = FilePathHelper.requestHttpPathToLocalPath(filePathUri)
                        val localFilePath = FilePathHelper.requestPathToLocalPath(tempPath)
                        val fileType = FileUtil.getFileType(localFilePath)
                        // The copy lands in the autosave folder, named from FileUtil.getFileName
                        // and getFileType of the source; the reply is its web path.
                        val tmpPath = "$tmpProjectPath/${FileUtil.getFileName(File(localFilePath).name)}.$fileType"
                        FileHelper.copyFile(localFilePath, tmpPath)
                        rpcInstructionSend.sendResponse(request, FilePathHelper.localPathToWebPath(tmpPath))
                    }

                    "configureCorrectGcodeManifest" -> {
                        // 参数：功率档位、focalLen、offsetX、offsetY
                        val params =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )
                        // laserPowerLevel defaults to 10, and only exactly 20 selects the 20w
                        // template. Missing focal and offset values replace their markers with
                        // empty text.
                        val laserPowerLevel = params.safeGetParam(0)?.asInt ?: 10
                        val focalLen = params.safeGetParam(1)?.asString ?: ""
                        val offsetX = params.safeGetParam(2)?.asString ?: ""
                        val offsetY = params.safeGetParam(3)?.asString ?: ""

                        ExtResHelper.copyOriginData(activity, "originalData")

                        val originalDataDir = FileUtil.getAppRootPth(activity) + "/originalData"
                        val manifest = FileUtil.readFileR(
                            originalDataDir + "/" + if (laserPowerLevel == 20) {
                                "template_manifest_20w.json"
                            } else {
                                "template_manifest.json"
                            }
                        )

                        // Each marker is replaced as plain text, and the result overwrites
                        // manifest.json beside the templates. The reply names the folder, the
                        // G-code file and the manifest for the caller.
                        val updateManifest = manifest
                            .replace("#focalLen_value", focalLen)
                            .replace("#offsetX_value", offsetX)
                            .replace("#offsetY_value", offsetY)
                        val manifestFilePath = "$originalDataDir/manifest.json"
                        val pathFile = File(manifestFilePath)
                        if (pathFile.exists()) {
                            pathFile.delete()
                        }
                        FileUtil.writeFileR(updateManifest, manifestFilePath)
                        rpcInstructionSend.sendResponse(request, mutableMapOf(
                            "relateOriginalDataFoler" to "originalData/",
                            "relateGcodePath" to "gcode_original.txt",
                            "manifestName" to "manifest.json"
                        ))
                    }

                    "uploadGcode" -> {
                        val callbackParams =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )
                        val baseUrl = callbackParams[0].asString
                        val simpleName = callbackParams[1].asString
                        val toPathXcs = callbackParams[2].asString
                        val gCodePath = callbackParams[3].asString
                        val isOneMachine = callbackParams[4].asBoolean
                        val fileName = callbackParams[5].asString
                        // Parameters: base URL, simpleName, toPathXcs, gCodePath, isOneMachine and
                        // fileName; no extra fields are sent with the upload.
                        val extraInfoJson = emptyMap<String, String>()


                        // gCodePath is relative to the app root. result says whether that file
                        // exists and is sent as the immediate reply, while the upload is started
                        // either way.
                        val projectPath = "${FileUtil.getAppRootFile(activity)}/$gCodePath"
                        val originFile = File(projectPath)
                        val result = originFile.exists()
                        val uploadCallback = UploadCallback(this@FileHelperRpcExtend, request)
                        // Progress is (current - 1) / total. Example: total 10 and current 6 give
                        // 0.5.
                        val progressListener = UploadProgressListener { total, current ->
                            val progress = ((current - 1)
                                    .toFloat()) / total
                            println(progress)
                            rpcInstructionSend.sendCallback(request, progress)
                        }
                        // isOneMachine selects the form upload; otherwise a stream upload that
                        // also takes fileName is used. Both end in UploadCallback, which sends the
                        // server body wrapped under data.
                        if (isOneMachine) {
                            OkHttpUpload.uploadGcodeFileForm(
                                originFile,
                                baseUrl,
                                extraInfoJson,
                                simpleName,
                                toPathXcs,
                                uploadCallback,
                                progressListener
                            )
                        } else {
                            OkHttpUpload.uploadGcodeFileStream(
                                originFile,
                                baseUrl,
                                extraInfoJson,
                                simpleName,
                                toPathXcs,
                                fileName,
                                uploadCallback,
                                progressListener
                            )
                        }
                        rpcInstructionSend.sendResponse(request, result)
                    }

                    "uploadXcsPhoto" -> {
                        val callbackParams =
                            InstructionParse.gson.fromJson(
                                request.params,
                                JsonArray::class.java
                            )
                        val baseUrl = callbackParams[0].asString
                        val token = callbackParams[1].asString
                        val path = callbackParams[2].asString
                        val realFilePath = FilePathHelper.requestPathToLocalPath(path)
                        // 文件夹按当前日期命名
                        val dateFolder = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                        val uuidImgName = UUID.randomUUID().toString()
                        val aliCloudPath = "XcsApp${File.separator}CameraLocation${File.separator}$dateFolder${File.separator}$uuidImgName.jpg"
                        CloudUpload.instance.startUploadCorrectPic(activity,
                            baseUrl,
                            token,
                            File(realFilePath),
                            aliCloudPath,
                            UploadXcsPhotoCallback(this@FileHelperRpcExtend, realFilePath, request))
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    "cancelUploadPhoto" -> {
                        // 取消上传
                        CloudUpload.instance.performCancelState(true)
                        CloudUpload.instance.cancelUpload()
                        rpcInstructionSend.sendResponse(request, true)
                    }

                    else -> {
                        throw NoMatchMethodException(request.service, request.method)
                    }
                }

        }
    }

    /**
     * 递归删除指定文件夹下的所有子文件及文件夹
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        // Children are deleted before their folder because File.delete removes only empty
        // directories. If listFiles returns null for an unreadable folder, requireNonNull throws.
        if (fileOrDirectory.isDirectory) for (child in Objects.requireNonNull(
            fileOrDirectory.listFiles()
        )) deleteRecursive(
            child
        )
        fileOrDirectory.delete()
    }

    /**
     * 获取全部项目
     * @return 项目列表
     */
    private fun getAllProject(): List<Project> {
        // Rows whose files are gone still appear, with size 0 and an empty shot path.
        val projectInfos = projectRepository.getAll()
        return projectInfos.map { projectInfo -> projectInfo2Project(projectInfo) }
    }

    /**
     * Paths are derived from fileId alone, project/<fileId>.xcs and project/image/<fileId>.png,
     * and given as web paths. fileSize is 0 when the .xcs is missing, and appendExt falls back to
     * an empty string.
     */
    private fun projectInfo2Project(projectInfo: ProjectInfo ): Project{

        val shotImagePath =
            localShotImageStart + File.separator + projectInfo.fileId + projectShotSuffix
        val xcsPath =
            localFileStart + File.separator + projectInfo.fileId + ".xcs"
        return Project(
            path =  "" + FilePathHelper.localPathToWebPath(xcsPath),
            lastUpdateTime =  projectInfo.updateDate.time,
           fileName =  projectInfo.fileName,
            fileId =  projectInfo.fileId.toString(),
           shotPath =   if(File(shotImagePath).exists()) "" +
                    FilePathHelper.localPathToWebPath(shotImagePath) else "",
            fileSize =  File(xcsPath).length(),
           appendExt =   projectInfo.extId ?: ""
            )
    }

    /**
     * 获取全部缓存项目
     * @return 项目列表
     */
    private fun getAllTempProject(): List<TempProject> {
        val projectInfos = multiProjectRepository.getAll()
        return projectInfos.map { projectInfo -> tempProjectInfo2Project(projectInfo) }
    }

    /**
     * 生成项目数据类
     * @param projectInfo 数据库项目
     * @return 数据类项目
     */
    private fun tempProjectInfo2Project(projectInfo: MultiProjectInfo): TempProject {
        // Same mapping for temp rows, keyed by tempFileId. Both dates must be set, since !! throws
        // otherwise, and missing power info becomes an empty string.
        val shotImagePath =
            localTempShotImageStart + File.separator + projectInfo.tempFileId + projectShotSuffix
        val xcsPath =
            localTempFileStart + File.separator + projectInfo.tempFileId + ".xcs"
        return TempProject(
            tempFileId = projectInfo.tempFileId.toString(),
            fileId = projectInfo.fileId.toString(),
            fileName = projectInfo.fileName,
            extId = projectInfo.extId,
            extInstanceId = projectInfo.extInstanceId,
            updateDate = projectInfo.updateDate!!,
            createDate = projectInfo.createDate!!,
            tmpFilePath = "" + FilePathHelper.localPathToWebPath(xcsPath),
            shotImagePath =  if(File(shotImagePath).exists()) "" + FilePathHelper.localPathToWebPath(shotImagePath) else "",
            powerInfo = projectInfo.getPowerInfo() ?: ""
            )
    }

    /**
     * Move with replace: an existing target is deleted and missing parent folders are created
     * first, since File.renameTo's handling of an existing target depends on the platform and it
     * cannot create folders. The boolean result is dropped, so callers check the target
     * themselves, as saveXCS and saveTempXCS do.
     */
    fun renameTo(srcFile: File, destFile: File) {
        if (destFile.exists()) {
            destFile.delete()
        }
        if (!destFile.parentFile.exists())
            destFile.parentFile.mkdirs()

        srcFile.renameTo(destFile)
    }

    var gcodeStr: String = ""

    /**
     * 上传截图文件，之后回调 uploadProjectFile 上传项目文件
     */
    @Throws(IOException::class)
    private fun uploadShotFile(
        toShotFilePath: String,
        fileName: String,
        xcsFile: File,
        xcsFilePath: String,
        base64ImageData: String,
        baseUrl: String?,
        token: String?,
        apiUrl: String?,
        deviceExtID:String?,
        rpcRequest: RpcRequest,
    ): Unit {
        // The image is written from base64 to a millis-named file in project/image and uploaded to
        // toShotFilePath. It is handed with all project arguments to ShotFileUploadCallback, which
        // deletes that file in either outcome and on success continues with uploadProjectFile.
        val shotProjectFilePath = "$localShotImageStart${File.separator}${System.currentTimeMillis()}$projectShotSuffix"
        val shotProjectFile = File(shotProjectFilePath)

        Base64Util.base64ToFile(base64ImageData, shotProjectFile)
        CloudUpload.instance.startUpload(activity,
            baseUrl ?: "",
            token ?: "",
            shotProjectFile,
            toShotFilePath,
            ShotFileUploadCallback(shotProjectFilePath,
                this,
                fileName,
                baseUrl,
                xcsFile,
                xcsFilePath,
                token,
                apiUrl,
                deviceExtID,
            rpcRequest))
    }

    /**
     * Final step of both upload paths. After the file upload, its result and shotImageUrl (null
     * when no screenshot was sent) are registered through requestAddFile, whose reply
     * ProjectUploadCallback turns into 1, 20101 or -1. A null xcsFile returns without any reply.
     */
    fun uploadProjectFile(
        shotImageUrl: String? = null,
        fileName: String?,
        baseUrl: String?,
        xcsFile: File? = null,
        toPathXcs: String? = "",
        token: String? = "",
        apiUrl: String? = "",
        deviceExtID: String?,
        rpcRequest: RpcRequest,
    ) {
        if (xcsFile == null) {
            return
        }
        val result = xcsFile.exists()
        CloudUpload.instance.startUpload(activity,
            baseUrl ?: "",
            token ?: "",
            xcsFile,
            toPathXcs ?: "",
            object : CloudCallback {
                override fun onSuccess(result: String) {
                    XCSLog.e(TAG, "upload project success")
                    CloudUpload.instance.requestAddFile(
                        apiUrl ?: "",
                        token ?: "",
                        fileName ?: "",
                        result,
                        shotImageUrl,
                        xcsFile.length().toString(), deviceExtID, object: ProjectUploadCallback(this@FileHelperRpcExtend, rpcRequest, shotImageUrl, result){})
                }

                override fun onFailure(error: String, code: Int) {
                    XCSLog.e(TAG, "upload project fail , err is $error , code is $code")
                    rpcInstructionSend.sendCallback(rpcRequest, code)
                }

                override fun onProgress(progress: String) {
                    println("cloud project upload progress $progress")
                    rpcInstructionSend.sendCallback(rpcRequest, progress)
                }
            })
        // The reply says whether the local file exists and is sent right after the upload starts.
        // On the screenshot path it only comes once the image upload has succeeded.
        rpcInstructionSend.sendResponse(rpcRequest, result)
    }


    /**
     * 获取文件路劲
     * @param path 路径
     * @param localFileStart 地址
     * @return 数据集合
     */
    private fun listFilePath(path: String, localFileStart: String): ArrayList<HashMap<String, Any>> {
        // Newest first: the comparator returns 1 when o2 is newer, so later modification times
        // sort earlier. Only names whose type is xcs are listed, each with its path prefixed by
        // the localFileStart argument, its time and its name.
        val result = arrayListOf<HashMap<String, Any>>()
        // 获取工程文件列表， 按修改时间排序 最新在前
        val dir = File(path)
        if (dir.exists()) {
            val files = dir.listFiles()
            if (files != null) {
                Arrays.sort(files) { o1: File, o2: File ->
                    val diff: Long = o2.lastModified() - o1.lastModified()
                    if (diff > 0) return@sort 1 else return@sort if (diff == 0L) 0 else -1
                }
                for (file in files) {
                    if (FileUtil.getFileType(file.name) == "xcs") {
                        val map = HashMap<String, Any>()
                        map["path"] = localFileStart + File.separator + file.absolutePath
                        map["time"] = file.lastModified()
                        map["name"] = FileUtil.getFileName(file.name)
                        result.add(map)
                    }
                }
            }
        }
        return result
    }

    /**
     * 复制本地文件
     * @param srcPath 老地址
     * @param destPath 新地址
     */
    private fun copyFile(srcPath: String, destPath: String) {
        // An IOException is printed and swallowed, so callers get no failure signal.
        val srcFile = File(srcPath)
        val destFile = File(destPath)
        try {
            FileUtil.copyFileUsingFileChannels(srcFile, destFile)
        } catch (e: IOException) {
            e.printStackTrace();
        }
    }

    /**
     * 复制xcs文件
     * @param path 老地址
     * @param newFileName 文件id
     */
    private fun copyXcsFile(path: String, newFileName: String) {
        // A failed copy deletes the partial target, which the existence check in copyXCS relies
        // on.
        val newPath = "$localFileStart/$newFileName.xcs"
        val destFile = File(newPath)
        try {
            FileUtil.copyFileUsingFileChannels(File(path), destFile)
        } catch (e: IOException) {
            e.printStackTrace();
            destFile.delete()
        }
    }

    /**
     * 复制截图文件
     * @param path 老地址
     * @param newFileName 文件id
     */
    private fun copyXcsShotFile(path: String, newFileName: String) {
        val newPath = "$localShotImageStart/$newFileName$projectShotSuffix"
        val destFile = File(newPath)
        val srcFile = File(path)
        // A missing screenshot is skipped without error, since projects may have none.
        if(!srcFile.exists()) return
        try {
            FileUtil.copyFileUsingFileChannels(srcFile, destFile)
        } catch (e: IOException) {
            e.printStackTrace();
        }
    }


    /**
     * 保存截图文件
     * @param shotFilePath  截图文件路劲
     * @param fileId 文件id
     */

    fun saveShotImage(shotFilePath: String, fileId: String): Boolean {
        val dst = File("$localShotImageStart${File.separator}$fileId$projectShotSuffix")

        // The destination is created if needed, and the source is moved over it only when it
        // exists. true is returned in every case, so the result says nothing about the move.
        if (!dst.exists())
        FileUtil.createFile(localShotImageStart, fileId + projectShotSuffix)

        val src = File(shotFilePath)
        if(src.exists()) src.renameTo(dst)
        return true
    }

    /**
     * 保存截图文件
     * @param shotFilePath  截图文件路劲
     * @param fileId 文件id
     */

    fun saveTempShotImage(shotFilePath: String, fileId: String): Boolean {
        // Same steps as saveShotImage, but into temp_project/image under the temp id.
        val dst = File("$localTempShotImageStart${File.separator}$fileId$projectShotSuffix")

        if (!dst.exists())
            FileUtil.createFile(localTempShotImageStart, fileId + projectShotSuffix)

        val src = File(shotFilePath)
        if(src.exists()) src.renameTo(dst)
        return true
    }


    //处理系统文件夹选择
    fun copySystemFileProject(uri: Uri?): String {
        // Returns an empty string for a null Uri, a Uri without a name, or a failed copy.
        if (uri == null) {
            return ""
        }
        val dir = File(myProjectUploadPath, System.currentTimeMillis().toString())
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val originFileName = FileUriUtil.getFileRealNameFromUri(activity, uri)
            ?: return ""
        val fileName = originFileName.replace("%", "")
        val type = FileUtil.getFileType(fileName)

        // Non-xcs files are not copied. The result is the Uri's service path with
        // virtualPicturePath and the type appended, the same form ImagePathListener sends.
        if (type != "xcs") {
            return FilePathHelper.localPathToServicePath(uri.toString()) + "${FilePathHelper.virtualPicturePath}${type}"
        }
        // 记录文件地址
        var file: File = File("$dir/$fileName")
        // On a name clash the file goes directly into project/upload as name-1.type, then
        // name-2.type and so on, taking the first free number; createNewFile reserves it.
        if (file.exists()) {
            // 加一个后缀，防止文件名冲突
            val name = FileUtil.getFileName(fileName)
            var i = 1
            while (i < Int.MAX_VALUE) {
                file = File(myProjectUploadPath + "/" + name + "-" + i + "." + type)
                if (!file.exists()) {
                    try {
                        file.createNewFile()
                        break
                    } catch (e: IOException) {
                        e.printStackTrace()
                        break
                    }
                }
                i++
            }
        }
        try {
            // 创建一个输入流
            val inputStream: InputStream? = activity.contentResolver.openInputStream(uri)
            // 创建一个输出流，使用后关闭输入流和输出流
            inputStream!!.use { input ->
                FileOutputStream(file).use { outputStream ->

                    // 创建一个缓冲区
                    val buffer = ByteArray(1024)

                    // 将输入流中的数据写入输出流
                    var length: Int
                    while (input.read(buffer).also { length = it } != -1) {
                        outputStream.write(buffer, 0, length)
                    }

                    // 刷新输出流
                    outputStream.flush()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            return ""
        }
        // Success returns the absolute path after FilePathHelper.localFileStart.
        return FilePathHelper.localFileStart + File.separator + file.absolutePath
    }

    /**
     * 清理路径前缀
     * @param path 路径
     * @return 清理之后的路径
     */
    private fun clearPrefixPath(path: String): String {
        // Ten characters are cut: localhost is nine, so the separator after it goes too. Example:
        // localhost/123 becomes 123; the prefix is removed only at the start.
        return if (path.indexOf("localhost") == 0) {
            path.substring(10)
        } else {
            path
        }
    }

    /**
     * The type comes from the real file name behind the Uri.
     */
    fun getUriFileType(data: Uri): String {
        return FileUtil.getFileType(FileUriUtil.getFileRealNameFromUri(activity, data))
    }

    companion object {
        /**
         * Second step of a cloud project download: the .xcs file, recorded in the database when
         * it has arrived.
         */
        fun downloadProjectFile(
            xcsFile: File,
            xcsFileUrl: String,
            fileId: Long,
            fileName: Ref.ObjectRef<String>,
            extId: Ref.ObjectRef<String>,
            extend: FileHelperRpcExtend,
            rpcRequest: RpcRequest
        ) {
            // fileName and extId are Ref holders, so values set after this call are the ones
            // ProjectFileDownloadCallback records.
            CloudDownload.downloadProjectFile(
                xcsFile,
                xcsFileUrl,
                ProjectFileDownloadCallback(fileId, fileName, extId, extend, rpcRequest)
            )
        }
    }
}

/**
 * Deletes files only: folders are walked but stay in place, so the tree of empty folders remains.
 * Returns false only when the starting path is missing. listFiles on an unreadable folder returns
 * null and !! throws.
 */
fun deleteAll(file: File): Boolean {
    if (!file.exists()) {
        XCSLog.d("File.deleteAll", "文件不存在")
        return false
    }
    if (file.isDirectory) {
        val files = file.listFiles()!!
        files.forEach {
            deleteAll(it)
        }
    } else {
        file.delete()
    }
    return true
}
