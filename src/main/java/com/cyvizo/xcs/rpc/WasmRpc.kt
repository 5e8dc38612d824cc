/*
 * Routes RPC requests by method name to native image, G-code, calibration and measurement
 * routines, and replies through rpcSend. Each branch of handle parses the request's params as a
 * positional JSON array, usually maps request paths to local file paths with FilePathHelper, calls
 * NativeLib or XcsCppModule, and sends back the raw Result, a status flag, or the output file
 * mapped back to a web or service path. Every request shares the nativeLib, xcsCppModule and
 * ripServiceHelper instances. generatePrnSync opens the RIP service connection on an IO coroutine
 * and replies later, while terminateDTFileProcess and cleanup close it. The top-level helpers
 * split path strings and re-encode images as JPEG.
 */
package com.cyvizo.xcs.rpc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.wasm.NativeLib
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.RIPServiceHelper
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.AssetResourceHelper
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs_cpp_module.Result
import com.cyvizo.xcs_cpp_module.XcsCppModule
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 应用层wasm调用
 */
class WasmRpc(private val act: FragmentActivity, private val rpcSend: IRpcSend, private val extMethod: ((RpcRequest) -> Unit)? = null) :
    IRpc {
    /**
     * One instance serves every request. Except for generatePrnSync, handlers call it on whatever
     * thread invoked handle.
     */
    val nativeLib = NativeLib()
    val xcsCppModule = XcsCppModule()
    val TAG = "WasmRpc"
    /**
     * Internal so that the top-level connectRipService can reach it. generatePrnSync connects it,
     * and terminateDTFileProcess and cleanup disconnect it.
     */
    internal val ripServiceHelper = RIPServiceHelper(act)
    /**
     * Each branch reads its arguments by index from the params JSON array. A missing index or a
     * wrong JSON type throws out of handle before any response is sent. Apart from
     * generatePrnSync, each branch sends its reply before returning.
     */
    override fun handle(rpcRequest: RpcRequest) {
        XCSLog.d(TAG, "handle: ${rpcRequest.method}")
        when (rpcRequest.method) {
            "estimatedTime" -> {
                // Argument order: 0 is the G-code path, 1 the speed, 2 the time, 3 the preview
                // path, and the optional 4 is the laser power.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val gcodeFilePath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val setSpeed = params[1].asInt
                val setTime = params[2].asInt
                val previewModeStr = params[3].asString
                // A null or empty preview string is passed through unchanged. Only a non-empty one
                // goes through the request-to-local mapping.
                val previewPreText = if (previewModeStr.isNullOrEmpty()) previewModeStr else FilePathHelper.requestPathToLocalPath(previewModeStr)
                // Older callers send only four entries. For example, an array of size 4 makes
                // laserPower 0.
                val laserPower = if (params.size() >= 5) params[4].asInt else 0;
                val ret = xcsCppModule.GCodeTimeEstimateSync(gcodeFilePath, setSpeed, setTime, previewPreText, laserPower)
                XCSLog.d(TAG, "estimatedTime: $ret")
                // The "time" value is turned into text and then parsed as a float. If data or the
                // key is missing, the char '0' is used, giving 0.0. Any non-numeric text throws
                // NumberFormatException.
                rpcSend.sendResponse(rpcRequest, mapOf("code" to ret.code, "time" to (ret.data?.get("time") ?: '0').toString().toFloat()));
            }

            "parseXcs2CanvasData" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val urlPath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val targetZipPath = FilePathHelper.requestPathToLocalPath(params[1].asString)
                // The native call writes beside the target zip, so the zip's parent folder is
                // created first when it does not exist.
                val targetDir = File(targetZipPath).parentFile
                if (targetDir != null && !targetDir.exists()) {
                    targetDir.mkdirs()
                }
                val targetFolder = targetDir.absolutePath
                // Passes the source path, the zip path and the zip's parent folder, in that order.
                // The native result is forwarded unchanged.
                val ret = nativeLib.parseXcs2CanvasData(urlPath, targetZipPath, targetFolder)
                XCSLog.d(TAG, "cropCanvasElementsWithMask: $ret")
                rpcSend.sendResponse(rpcRequest, ret)
            }

            // 查询dll计算耗时
            "calcuProcTime_file" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Uses the HTTP variant of the path mapping, not requestPathToLocalPath. Callers
                // must send the form that this mapper accepts.
                val fileName = FilePathHelper.requestHttpPathToLocalPath(params[0].asString)
                val ret = nativeLib.calcuProcTimeFile(fileName);
                rpcSend.sendResponse(rpcRequest, ret)
            }

            //路径落机
            "process_path" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val fileName = FilePathHelper.requestHttpPathToLocalPath(params[0].asString)
                val lineWidth = params[1].asFloat;
                val input = FileInputStream(fileName)
                // Reads the whole file into memory and decodes it with Kotlin's default UTF-8, so
                // the native call gets the text and not the path.
                val svgCode = input.use { String(it.readBytes()) }
                val processRes = xcsCppModule.PreprocessPathSync(svgCode, lineWidth)
                // Uses one fixed file under the app root. Each call truncates and overwrites it,
                // so a second call replaces the first call's output.
                val svgResultFile = FileUtil.getAppRootPth(act) + "/process/process_path.tmp"
                XCSLog.d(TAG, "process_path: $processRes")
                FileUtil.createFile(svgResultFile)
                val procFile = File(svgResultFile)
                val fileOutputStream = FileOutputStream(procFile, false)
                val writer = OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8)
                // If the native result has no data map, toString on the null lookup writes the
                // text "null" into the file.
                writer.write(processRes.data?.get("svgResult").toString())
                writer.close()
                fileOutputStream.close()
                // This branch answers with a service path from localPathToServicePath. Most other
                // branches use localPathToWebPath.
                val servicePath = FilePathHelper.localPathToServicePath(svgResultFile)
                rpcSend.sendResponse(rpcRequest, servicePath)
            }

            "cropBitmapWithMaskFromJson" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Both arguments go to native exactly as received, with no path mapping. The
                // second one is a JSON string, not a file path.
                val sourcePath = params[0].asString
                val framesJson = params[1].asString
                val ret = nativeLib.cropBitmapWithMaskFromJson(sourcePath, framesJson)
                XCSLog.d(TAG, "cropBitmapWithMaskFromJson: $ret")
                rpcSend.sendResponse(rpcRequest, ret)
            }

            "cropCanvasElementsWithMask" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val sourcePath = params[0].asString
                val framesJson = params[1].asString
                // The zip path is also passed raw, unlike parseXcs2CanvasData, which maps and
                // prepares its zip folder.
                val targetZipPath = params[2].asString
                val ret = nativeLib.cropCanvasElementsWithMask(sourcePath, framesJson, targetZipPath)
                XCSLog.d(TAG, "cropCanvasElementsWithMask: $ret")
                rpcSend.sendResponse(rpcRequest, ret)
            }
            "genGCodeCancel" -> {
                // Replies true at once. This branch makes no native call.
                rpcSend.sendResponse(rpcRequest, true);
            }
            "genGCode" -> {
                // Argument order: 0 is the source path, 1 the G-code output, 2 a generator
                // selector string, 3 the line width as a string, 4 the xcs2Mask integer, and the
                // optional 5 is a preview path.
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val svgFile = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val gCodeFile = FilePathHelper.requestPathToLocalPath(params[1].asString)
                // Creates the output file before any generator runs.
                FileUtil.createFile(gCodeFile)
                val deviceType = params[2].asString
                val lineWidth = params[3].asString
                val xcs2Mask = params[4].asInt
                var previewPath = ""
                // previewPath stays at its initial value unless a sixth, non-empty entry is
                // present.
                if (params.size() >= 6) {
                    val previewParam = params[5].asString
                    if (previewParam.length > 0) {
                        previewPath = FilePathHelper.requestPathToLocalPath(previewParam)
                    }
                }
                // Only the exact strings "M1LiteGenGCodeSync" and "inkJetGCodeSync" pick a special
                // generator. Any other value falls back to genGCodeSync, and only the M1Lite path
                // uses xcs2Mask and previewPath.
                val ret = if (deviceType == "M1LiteGenGCodeSync") {
                    xcsCppModule.M1LiteGenGCodeSync(xcs2Mask, svgFile, gCodeFile, lineWidth, previewPath);
                } else if (deviceType == "inkJetGCodeSync") {
                    xcsCppModule.inkJetGCodeSync(svgFile, gCodeFile, lineWidth);
                } else {
                    xcsCppModule.genGCodeSync(svgFile, gCodeFile, lineWidth);
                }
                // Returns the native code and the web path of the G-code file together. The path
                // is sent even when code is non-zero.
                rpcSend.sendResponse(
                    rpcRequest,
                    mapOf("code" to ret.code, "gcode" to FilePathHelper.localPathToWebPath(gCodeFile))
                );
            }

            "genGcodeToPoints" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val gcodePath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                // The working folder is a "gcodePoints" sibling of the G-code file. For example,
                // /a/b/x.gcode gives /a/b/gcodePoints.
                val tempDir = File(getFileParentPath(gcodePath) + "/gcodePoints")
                // 先清空目录下的文件
                if (tempDir.exists()) {
                    deleteAll(tempDir)
                } else {
                    tempDir.mkdirs()
                }
                // This is a file-name prefix inside gcodePoints, not a folder. The native call
                // returns how many files it wrote, and the client gets the prefix as a web path
                // plus that count.
                val pointSaveDir = getFileParentPath(gcodePath) + "/gcodePoints/point"
                val length = nativeLib.genGcodeToPoints(gcodePath, pointSaveDir)
                rpcSend.sendResponse(
                    rpcRequest,
                    mapOf("pointPathPre" to FilePathHelper.localPathToWebPath(pointSaveDir), "fileCount" to length)
                );
            }

            "svgToPngSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val svgFile = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val imgWidth = params[1].asFloat
                val imgHeight = params[2].asFloat
                val imgFile = FilePathHelper.requestPathToLocalPath(params[3].asString)
                // Only the source path, a fixed 1f and the output path reach the native call. The
                // reply is ret.data alone, without the code.
                val ret = xcsCppModule.svgToPngSync(svgFile, 1f, imgFile);
                XCSLog.d(TAG, "svgToPngSync: $ret")
                rpcSend.sendResponse(rpcRequest, ret.data);
            }

            "svgJsonToPng" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val jsonFilePath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val imgFile = FilePathHelper.requestPathToLocalPath(params[1].asString)
                // Same shape as svgToPngSync, but the input is a JSON file path. The reply is
                // again only ret.data.
                val ret = xcsCppModule.svgsJsonToPngSync(jsonFilePath, 1f, imgFile);
                XCSLog.d(TAG, "svgJsonToPng: $ret")
                rpcSend.sendResponse(rpcRequest, ret.data);
            }

            "smartCardRecognitionQrCodeSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val imgFile = FilePathHelper.requestPathToLocalPath(params[0].asString)
                // The frame argument is also mapped as a path, so it must be a file path and not
                // inline JSON.
                val frameParams = FilePathHelper.requestPathToLocalPath(params[1].asString)
                val fileSavePath = FilePathHelper.requestPathToLocalPath(params[2].asString)
                val ret = xcsCppModule.SmartCardRecognitionQrCodeSync(imgFile, frameParams, fileSavePath)
                XCSLog.d(TAG, "smartCardRecognitionQrCodeSync: $ret")
                rpcSend.sendResponse(rpcRequest, ret.data)
            }

            "smartCardRecognitionCorrectImageSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val imgFile = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val calibJsonPath = FilePathHelper.requestPathToLocalPath(params[1].asString)
                val outImgPath = FilePathHelper.requestPathToLocalPath(params[2].asString)
                XCSLog.d(
                    TAG,
                    "smartCardRecognitionCorrectImageSync: $imgFile  $calibJsonPath $outImgPath"
                )
                val ret = xcsCppModule.SmartCardRecognitionCorrectImageSync(imgFile, calibJsonPath, outImgPath)
                XCSLog.d(TAG, "smartCardRecognitionCorrectImageSync: $ret")
                // Collapses the Result to a boolean: true only when code is 0.
                rpcSend.sendResponse(rpcRequest, ret.code == 0)
            }

            "smartCardRecognitionGenGCodeSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val smartCardRecognitionPath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                XCSLog.d(TAG, "smartCardRecognitionPath: $smartCardRecognitionPath")
                val ret = xcsCppModule.SmartCardRecognitionGenGCodeSync(smartCardRecognitionPath)
                XCSLog.d(TAG, "smartCardRecognitionGenGCodeSync: $ret")
                // The whole Result object is sent, so the client sees code, message and data.
                rpcSend.sendResponse(rpcRequest, ret)
            }

            //路径膨胀
            "DilatePathSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val svgPath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val lineWidth = params[1].asFloat;
                val savePath = FilePathHelper.requestPathToLocalPath(params[2].asString);
                // Reads the source from svgPath and writes to savePath. The reply is only whether
                // code is 0.
                val ret = xcsCppModule.DilatePathSync(svgPath, lineWidth, savePath)
                XCSLog.d(TAG, "DilatePathSync: $ret")
                rpcSend.sendResponse(rpcRequest, ret.code == 0)
            }

            //获取DTF机修正结果
            "getDtfCameraCalibResultSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val m1Serial = params[0].asString
                val localImgPath = FilePathHelper.requestPathToLocalPath(params[1].asString)
                val calibJsonPath = FilePathHelper.requestPathToLocalPath(params[2].asString)
                val ret = xcsCppModule.GetDtfCameraCalibResultSync(m1Serial, localImgPath, calibJsonPath)
                // Only on success is the image path handed to FileHelper.deleteDirectory. On
                // failure it is kept, and the full Result is returned in both cases.
                if (ret.code == 0) {
                    //删除上一步创建的目录
                    val fileDir = File(localImgPath)
                    FileHelper.deleteDirectory(fileDir)
                }
                rpcSend.sendResponse(rpcRequest, ret)
            }

            //gs002修正
            "correct_gs002" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val inputImagePath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val outputImagePath = FilePathHelper.requestPathToLocalPath(params[1].asString)
                val calibJsonPath = FilePathHelper.requestPathToLocalPath(params[2].asString)

                // A missing calibration file is answered with false before the native call, so no
                // output image is produced.
                if (!File(calibJsonPath).exists()) {
                    XCSLog.e(TAG, "calibJsonPath文件不存在: $calibJsonPath")
                    rpcSend.sendResponse(rpcRequest, false)
                    return
                }

                val ret = xcsCppModule.GS002CorrectImageSync(inputImagePath, calibJsonPath, outputImagePath)
                // The native result is only logged. The steps below run and the reply is sent
                // whatever ret.code is.
                XCSLog.d(TAG, "correct_gs002: $ret")

                val compressPath = File(getFileParentPath(outputImagePath) + "/compress.jpg").absolutePath
                // Re-encodes the output file over itself as JPEG at quality 90, keeping its pixel
                // size. The helper swallows its own errors, so a failed re-encode still leads to a
                // reply with the path.
                compressImageKeepResolution(outputImagePath, outputImagePath, 90)

                rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToWebPath(outputImagePath))
            }
            "correct_M1" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The image path is mapped below with the HTTP variant. The calibration path is
                // passed to native exactly as received.
                val originalImagePath = params[0].asString
                val calibJsonPath = params[1].asString
                val rotationAngle = params[2].asFloat

                val originalImagePathLocalPath = FilePathHelper.requestHttpPathToLocalPath(originalImagePath)
                // decodeFile returns null for a missing or undecodable file, and that null goes
                // straight into correctM1.
                val originalImage = BitmapFactory.decodeFile(originalImagePathLocalPath)
                //校正
                val correctImage = nativeLib.correctM1(originalImage, calibJsonPath, rotationAngle)
                // A null corrected bitmap is the only failure this branch reports, as error 1000.
                if (correctImage == null) {
                    rpcSend.sendError(rpcRequest, 1000, "correct error")
                    return
                }
                //再进行压缩
                val outputPath = getFileParentPath(originalImagePathLocalPath) + "/correct_P2_" + getFileNameFromPath(originalImagePathLocalPath)
                val file = File(outputPath)
                // Any earlier output with the same name is deleted and an empty file is created
                // before the JPEG is written.
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()
                val fOut = FileOutputStream(file)
                // Encodes at JPEG quality 80 and then closes the stream.
                correctImage.compress(Bitmap.CompressFormat.JPEG, 80, fOut)
                fOut.flush()
                fOut.close()
                // Both bitmaps are recycled only after the JPEG is written, because compress still
                // reads correctImage.
                originalImage.recycle()
                correctImage.recycle()
                rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToWebPath(outputPath))
            }
            "correct_P2" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val originalImagePath = params[0].asString
                val paperCode = params[1].asString
                val rotationAngle = params[2].asFloat
                // The local/global flag is read from index 5, so the array needs at least six
                // entries even though indices 3 and 4 are not read.
                val isP2Local = params[5].asBoolean
                // paperCode is treated as a path relative to the app root. appRootChildPath
                // returns null when it resolves outside that root, and the request then fails with
                // 1000.
                val folderPath = appRootChildPath(paperCode)
                if (folderPath == null) {
                    rpcSend.sendError(rpcRequest, 1000, "invalid path")
                    return
                }
                val originalImagePathLocalPath = FilePathHelper.requestHttpPathToLocalPath(originalImagePath)
                // The output goes beside the source with a "correct_" prefix. For example,
                // /d/img.jpg gives /d/correct_img.jpg.
                val outputPath = getFileParentPath(originalImagePathLocalPath) + "/correct_" + getFileNameFromPath(originalImagePathLocalPath)
                var ret: Result;
                // The flag picks between the local and the global correction. Both take the same
                // four arguments.
                if (isP2Local) {
                    ret = xcsCppModule.P2LocalCorrectImageSync(
                        originalImagePathLocalPath, outputPath,
                        rotationAngle,
                        folderPath
                    );
                } else {
                    ret = xcsCppModule.P2GlobalCorrectImageSync(
                        originalImagePathLocalPath, outputPath,
                        rotationAngle,
                        folderPath
                    );
                }

                XCSLog.d(TAG, "correct_P2: $ret")
                // The native code is only logged. The reply is the output's web path in every
                // case.
                rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToWebPath(outputPath))
            }

            "correct_p1" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val originalImagePath = params[0].asString
                val paperCode = params[1].asString
                val xPos = params[2].asFloat
                val yPos = params[3].asFloat
                val paperWidth = params[4].asFloat

                val originalImagePathLocalPath = FilePathHelper.requestHttpPathToLocalPath(originalImagePath)
                val originalImage = BitmapFactory.decodeFile(originalImagePathLocalPath)
                //校正
                val correctImage = nativeLib.correctP1(originalImage, paperCode, xPos, yPos, paperWidth)
                //再进行压缩
                val outputPath = getFileParentPath(originalImagePathLocalPath) + "/correct_P1_" + getFileNameFromPath(originalImagePathLocalPath)
                val file = File(outputPath)
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()
                val fOut = FileOutputStream(file)
                correctImage.compress(Bitmap.CompressFormat.JPEG, 80, fOut)
                fOut.flush()
                fOut.close()
                originalImage.recycle()
                correctImage.recycle()
                rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToWebPath(outputPath))
            }

            //激光机图片优化
            "laserImgOptSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val localPathToSendToCpp = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val outputPath = FilePathHelper.requestPathToLocalPath(params[1].asString)
                val paperCode = params[2].asString
                val paperType = params[3].asString
                // The reference image path is passed raw, while the input and output paths are
                // mapped.
                val referenceImagePath = params[4].asString
                XCSLog.d(TAG, "laserImgOptSync: $localPathToSendToCpp  $outputPath")
                // The default reply is code -1 with gamma 0. It is sent unchanged on native
                // failure or on any exception below.
                val result = mutableMapOf<String, Any>("code" to -1, "gamma" to 0f)
                try {
                    val options = android.graphics.BitmapFactory.Options()
                    // Forcing ARGB_8888 makes copyPixelsToBuffer produce 4 bytes per pixel, which
                    // matches the buffer sized below.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    val origBitmap = android.graphics.BitmapFactory.decodeFile(localPathToSendToCpp, options)
                        ?: throw Exception("decodeFile null")
                    val imgW = origBitmap.width
                    val imgH = origBitmap.height
                    // The buffer holds 4 bytes per pixel. For example, a 100x50 image needs
                    // 100*50*4 = 20000 bytes.
                    val rgba = ByteArray(imgW * imgH * 4)
                    origBitmap.copyPixelsToBuffer(java.nio.ByteBuffer.wrap(rgba))
                    // The source bitmap is recycled as soon as its pixels are copied, so only the
                    // byte array is kept during the native call.
                    origBitmap.recycle()

                    val configPath = AssetResourceHelper.getTargetFilePath(act, "laserImgOpt/config.json")
                    val configFile = File(configPath)
                    // Uses the bundled config file when it exists at the target path. Otherwise
                    // the native call gets the empty object "{}".
                    val configJson = if (configFile.exists()) configFile.readText() else "{}"

                    val ret = xcsCppModule.laserimgoptSync(rgba, imgW, imgH, configJson, paperCode, referenceImagePath, paperType)
                    if (ret.code != 0) {
                        XCSLog.d(TAG, "laserImgOptSync native error: ${ret.message}")
                        // This return leaves handle from inside try, so the catch below does not
                        // run and the default result is the reply.
                        rpcSend.sendResponse(rpcRequest, result)
                        return
                    }

                    val optRgba = ret.data?.get("imageData") as? ByteArray
                        ?: throw Exception("native returned null image")
                    // The native code reports the size as strings. A missing or non-numeric value
                    // falls back to the input size, so a 100x50 input with no "width" keeps width
                    // 100.
                    val optW = (ret.data?.get("width") as? String)?.toIntOrNull() ?: imgW
                    val optH = (ret.data?.get("height") as? String)?.toIntOrNull() ?: imgH

                    val optBitmap = Bitmap.createBitmap(optW, optH, Bitmap.Config.ARGB_8888)
                    // copyPixelsFromBuffer throws if the array is shorter than optW*optH*4. The
                    // catch below turns that into the default result.
                    optBitmap.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(optRgba))
                    // Only creates the parent folders. The File itself is discarded and reopened
                    // on the next line.
                    File(outputPath).also { it.parentFile?.mkdirs() }
                    FileOutputStream(File(outputPath)).use { out ->
                        optBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    }
                    optBitmap.recycle()

                    val gammaStr = ret.data?.get("gamma") as? String
                    // A missing or non-numeric gamma becomes 0f, but code is still set to 0
                    // because the image was written.
                    val optGamma = gammaStr?.toFloatOrNull() ?: 0f
                    result["code"] = 0
                    result["gamma"] = optGamma
                    XCSLog.d(TAG, "laserImgOptSync done gamma=$optGamma")
                } catch (e: Exception) {
                    XCSLog.e(TAG, "laserImgOptSync error", e)
                }
                rpcSend.sendResponse(rpcRequest, result)
            }

            "GS006CorrectImageSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val originalImagePath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val calibJsonPath = FilePathHelper.requestPathToLocalPath(params[1].asString)
                val zoffset = params[2].asFloat
                val xoffset = params[3].asFloat
                val yoffset = params[4].asFloat
                val width = params[5].asFloat
                val height = params[6].asFloat
                // Eight positional arguments: the image, the calibration file, three offsets,
                // width, height and the reference image path.
                val referenceImagePath = FilePathHelper.requestPathToLocalPath(params[7].asString)
                // As in correct_gs002, a missing calibration file is answered with false before
                // the native call.
                if (!File(calibJsonPath).exists()) {
                    XCSLog.e(TAG, "calibJsonPath文件不存在: $calibJsonPath")
                    rpcSend.sendResponse(rpcRequest, false)
                    return
                }

                val ret = xcsCppModule.GS006CorrectImageSync(
                    originalImagePath,
                    calibJsonPath,
                    zoffset,
                    xoffset,
                    yoffset,
                    width,
                    height,
                    referenceImagePath
                )
                XCSLog.d(TAG, "correct_gs006: $ret")

                val outputParentPath = getFileParentPath(referenceImagePath)
                val compressPath = File("$outputParentPath/compress.jpg").absolutePath
                // The file at referenceImagePath, not the original image, is re-encoded in place
                // as JPEG at quality 90 and returned as a web path.
                compressImageKeepResolution(referenceImagePath, referenceImagePath, 90)

                rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToWebPath(referenceImagePath))
            }

            "sliceImage" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val type = params[0].asInt
                val inputUrl = FilePathHelper.requestPathToLocalPath(params[1].asString)
                val previewUrl = FilePathHelper.requestPathToLocalPath(params[2].asString)
                val config = params[3].asString
                // The native return value is ignored. The reply is "Success" whenever the call
                // returns without throwing.
                nativeLib.sliceImage(type, inputUrl, previewUrl, config)
                rpcSend.sendResponse(rpcRequest, "Success")
            }

            // cpp 自动对焦
            "gs002CoincideMeasure" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val command = params[0].asString
                // The native call runs inside the log message's string template, so its result is
                // only logged. The reply echoes the command back under "urlName".
                XCSLog.d("Wa smRpc", "gs002CoincideMeasure: ${xcsCppModule.gs002AutoFocusSync(command)}")
                rpcSend.sendResponse(rpcRequest, mapOf("urlName" to command));
            }

            "gs006AutoFocusSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val command = params[0].asString
                XCSLog.d(TAG, "gs006AutoFocusSync: $command  ")
                val ret = xcsCppModule.gs006AutoFocusSync(command)
                XCSLog.d(TAG, "gs006AutoFocusSync: $ret")
                // The whole Result is sent, unlike gs002CoincideMeasure, which returns only the
                // command.
                rpcSend.sendResponse(rpcRequest, ret);
            }

            "gs004AutoFocusSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val command = params[0].asString
                XCSLog.d(TAG, "gs004AutoFocusSync: $command  ")
                val ret = xcsCppModule.gs004AutoFocusSync(command)
                XCSLog.d(TAG, "gs004AutoFocusSync: $ret")
                rpcSend.sendResponse(rpcRequest, ret);
            }

            "measurement" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val previewFolderPrefix = params[0].asString
                val folderPath = params[1].asString
                val savePath = params[2].asString
                val isP2Local = params[3].asBoolean
                // Both folder arguments are checked against the app root. If either resolves
                // outside it, the request fails with error 1000 before any native call.
                val folderLocalPath = appRootChildPath(folderPath)
                val saveLocalPath = appRootChildPath(savePath)
                if (folderLocalPath == null || saveLocalPath == null) {
                    rpcSend.sendError(rpcRequest, 1000, "invalid path")
                    return
                }
                // The preview prefix is mapped with the HTTP variant and is not restricted to the
                // app root.
                val previewFolderPrefixLocal = FilePathHelper.requestHttpPathToLocalPath(previewFolderPrefix)
                var ret: Result;
                if (isP2Local) {
                    ret = xcsCppModule.P2LocalMeasureOneSpotSync(previewFolderPrefixLocal, saveLocalPath, folderLocalPath)
                } else {
                    ret = xcsCppModule.P2GlobalMeasureOneSpotSync(previewFolderPrefixLocal, saveLocalPath, folderLocalPath)
                }

                XCSLog.d(TAG, "measurement: $ret")
                // The reply is only the "measureResultJson" value, which is null when data or the
                // key is missing.
                rpcSend.sendResponse(rpcRequest, ret.data?.get("measureResultJson"));
            }

            "bitmap_BytesArrayToImg" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val previewImg = params[0].asString
                val byteArrayPath = params[1].asString
                val width = params[2].asInt
                val height = params[3].asInt
                // The raw pixel file and the PNG target are both mapped as request paths.
                val byteArrayPathLocal = FilePathHelper.requestPathToLocalPath(byteArrayPath)
                val previewImgLocal = FilePathHelper.requestPathToLocalPath(previewImg)
                var fileInputStream: FileInputStream? = null
                var bitmap: Bitmap?=null
                try {
                    fileInputStream = FileInputStream(byteArrayPathLocal)
                    // Expects 4 bytes per pixel in row order. For example, 640x480 needs 640*480*4
                    // = 1228800 bytes.
                    val buffer = ByteArray(width * height * 4)
                    fileInputStream.read(buffer)
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // Pixels are copied as-is into an ARGB_8888 bitmap, so the file must already
                    // be in that bitmap's in-memory byte layout.
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer))
                    // 关闭输入流
                    fileInputStream.close()

                    // 保存Bitmap到指定路径
                    val outputFile = File(previewImgLocal)
                    // An existing PNG is removed and its parent folder created before the new file
                    // is written.
                    if (outputFile.exists()) outputFile.delete()
                    val outputDir = outputFile.parentFile
                    if (outputDir != null && !outputDir.exists())  outputDir.mkdirs()
                    outputFile.createNewFile()
                    val outputStream = FileOutputStream(outputFile)
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream)
                    }
                    outputStream.flush()
                    outputStream.close()
                    bitmap?.recycle()
                }catch (e: Exception){
                    XCSLog.d(TAG, "Bitmap_fileToImg error $e")
                    // Any failure while reading, decoding or writing replies with an empty string
                    // and skips the normal reply.
                    rpcSend.sendResponse(rpcRequest, "")
                    return
                }finally {
                    // Closes the stream on every path, including the early return from the catch.
                    fileInputStream?.close()
                }

                // The reply echoes the original request path, not a mapped local or web path.
                rpcSend.sendResponse(rpcRequest, previewImg);
            }

            "bitmap_resize" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val originalImagePath = params[0].asString
                val targetWidth = params[1].asFloat
                val targetHeight = params[2].asFloat
                val rectWidth = params[3].asFloat
                val rectHeight = params[4].asFloat
                val originalImagePathLocal = FilePathHelper.requestHttpPathToLocalPath(originalImagePath)
                //读取文件
                val file = File(originalImagePathLocal)
                // A missing source file is answered with an empty string before any read.
                if (!file.exists()) {
                    rpcSend.sendResponse(rpcRequest, "");
                    return
                }
                val fileInputStream = FileInputStream(file)
                val imageData = fileInputStream.readBytes()

                fileInputStream.close()
                // The native call writes next to the source with "_resize" appended. For example,
                // /x/a.png gives /x/a.png_resize, and that local path is the reply.
                val resizeImgCachePath = "${originalImagePathLocal}_resize"
                nativeLib.bitmapResize(
                    imageData,
                    targetWidth,
                    targetHeight,
                    rectWidth,
                    rectHeight,
                    resizeImgCachePath
                )

                rpcSend.sendResponse(rpcRequest, resizeImgCachePath);
            }

            "bitmap_calDataWithMode" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // rotatePath is passed raw, and only the cache path is mapped.
                val rotatePath = params[0].asString
                val calCachePath = params[1].asString
                val width = params[2].asInt
                val height = params[3].asInt
                val mode = params[4].asInt
                val calCachePathLocal = FilePathHelper.requestHttpPathToLocalPath(calCachePath)
                //读取文件
                val fileInputStream = FileInputStream(calCachePathLocal)
                val imageData = fileInputStream.readBytes()

                fileInputStream.close()
                // The output gets "_cal" appended to the cache path, and the local path is
                // returned.
                val calOutputPath = "${calCachePathLocal}_cal"
                nativeLib.calDataWithMode(
                    rotatePath,
                    imageData,
                    width,
                    height,
                    mode,
                    calOutputPath
                )

                rpcSend.sendResponse(rpcRequest, calOutputPath);
            }

            "bitmap_grayDataToImg" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val previewImgPath = params[0].asString
                val width = params[1].asInt
                val height = params[2].asInt
                val suffix = params[3].asString
                val previewImgPathLocal = FilePathHelper.requestPathToLocalPath(previewImgPath)
                // The input path is kept as the raw data path, and ".png" is appended for the
                // image. For example, /x/gray gives /x/gray.png.
                val previewImg = "$previewImgPathLocal.png"
                val file = File(previewImg)
                // The image file is reset to an empty file before the native call writes into it.
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()
                nativeLib.bitmapGrayDataToImg(
                    previewImgPathLocal,
                    width,
                    height,
                    previewImg,
                    suffix
                )

                rpcSend.sendResponse(rpcRequest, previewImg);
            }

            "bitmap_dataToGray" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val previewImg = params[0].asString
                val graySaveFolder = params[1].asString
                val previewImgLocal = FilePathHelper.requestHttpPathToLocalPath(previewImg)
                //读取文件
                val file = File(previewImgLocal)
                // A missing preview file is answered with an empty string, as in bitmap_resize.
                if (!file.exists()) {
                    rpcSend.sendResponse(rpcRequest, "");
                    return
                }
                val fileInputStream = FileInputStream(file)
                val imageData = fileInputStream.readBytes()
                fileInputStream.close()
                // Output goes to the preview path with "_back" appended. The save folder is mapped
                // separately with the HTTP variant.
                val graySavePath = "${previewImgLocal}_back"
                val ret = nativeLib.bitmapToGray(
                    imageData,
                    imageData.size,
                    graySavePath,
                    FilePathHelper.requestHttpPathToLocalPath(graySaveFolder)
                )
                // The path is returned only when the native call reports true. Otherwise the reply
                // is an empty string.
                rpcSend.sendResponse(rpcRequest, if (ret) graySavePath else "");
            }

            //gs002对焦测量（二次重合）
            "measurement_gs002" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val preGraph = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val laserGraph = FilePathHelper.requestPathToLocalPath(params[1].asString)

                //精确测量
                val processNum = params[2].asFloat
                val threshold = params[3].asFloat
                val ret = xcsCppModule.GS002MeasureOneSpotSync(preGraph, laserGraph, processNum, threshold)
                val resultJsonStr = ret.data?.get("measureResultJson")

                // Builds the reply as message, code and data, so the client gets the measurement
                // as an object and not as a JSON string.
                val jsonMap = HashMap<String, Any?>()
                jsonMap["message"] = ret.message ?: ""
                jsonMap["code"] = ret.code

                val dataMap = HashMap<String, Any?>()
                try {
                    // When the key is missing, toString gives "null", which JSONObject rejects, so
                    // the catch leaves dataMap empty. Nested values stay as org.json objects in
                    // the map.
                    val jsonObject = JSONObject(resultJsonStr.toString())
                    val iterator = jsonObject.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        val value = jsonObject.get(key)
                        dataMap[key] = value
                    }
                } catch (e: Exception) {
                    // JSON解析失败，dataMap保持为空
                }
                jsonMap["data"] = dataMap
                XCSLog.d(TAG, "GS002MeasureOneSpotSync: $ret")
                XCSLog.d(TAG, "GS002MeasureOneSpotSync ResultJson: $jsonMap")
                rpcSend.sendResponse(rpcRequest, jsonMap);
            }


            //测量
            "gs004MeasureLOCALSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val preGraph = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val laserGraph = FilePathHelper.requestPathToLocalPath(params[1].asString)
                XCSLog.d(TAG, "gs004MeasureLOCALSync: $preGraph   $laserGraph")
                // Same reply shape as measurement_gs002, from two mapped image paths and no
                // thresholds.
                val ret = xcsCppModule.GS004MeasureLOCALSync(preGraph, laserGraph)
                val resultJsonStr = ret.data?.get("measureResultJson")

                val jsonMap = HashMap<String, Any?>()
                jsonMap["message"] = ret.message ?: ""
                jsonMap["code"] = ret.code

                val dataMap = HashMap<String, Any?>()
                try {
                    val jsonObject = JSONObject(resultJsonStr.toString())
                    val iterator = jsonObject.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        val value = jsonObject.get(key)
                        dataMap[key] = value
                    }
                } catch (e: Exception) {
                    // JSON解析失败，dataMap保持为空
                }
                jsonMap["data"] = dataMap
                XCSLog.d(TAG, "gs004MeasureLOCALSync: $ret")
                XCSLog.d(TAG, "gs004MeasureLOCALSync ResultJson: $jsonMap")
                rpcSend.sendResponse(rpcRequest, jsonMap);
            }

            "gs006MeasureLOCALSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val preGraph = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val laserGraph = FilePathHelper.requestPathToLocalPath(params[1].asString)
                XCSLog.d(TAG, "GS006MeasureLOCALSync: $preGraph   $laserGraph")

                // Same flattening as the gs004 branch, for the GS006 routine.
                val ret = xcsCppModule.GS006MeasureLOCALSync(preGraph, laserGraph)
                val resultJsonStr = ret.data?.get("measureResultJson")

                val jsonMap = HashMap<String, Any?>()
                jsonMap["message"] = ret.message ?: ""
                jsonMap["code"] = ret.code

                val dataMap = HashMap<String, Any?>()
                try {
                    val jsonObject = JSONObject(resultJsonStr.toString())
                    val iterator = jsonObject.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        val value = jsonObject.get(key)
                        dataMap[key] = value
                    }
                } catch (e: Exception) {
                    // JSON解析失败，dataMap保持为空
                }
                jsonMap["data"] = dataMap
                XCSLog.d(TAG, "GS006MeasureLOCALSync: $ret")
                XCSLog.d(TAG, "GS006MeasureLOCALSync ResultJson: $jsonMap")
                rpcSend.sendResponse(rpcRequest, jsonMap);
            }

            "GS004DetectMarkSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // The image path is passed to native exactly as received, with no path mapping,
                // followed by six float settings.
                val imageUrl = params[0].asString
                val xOffset = params[1].asFloat
                val yOffset = params[2].asFloat
                val paperWidth = params[3].asFloat
                val paperHeight = params[4].asFloat
                val paperC = params[5].asFloat
                val paperK = params[6].asFloat
                val ret = xcsCppModule.GS004DetectMarkSync(imageUrl, xOffset, yOffset, paperWidth, paperHeight, paperC, paperK)
                XCSLog.d(TAG, "GS004DetectMarkSync: $ret")
                rpcSend.sendResponse(rpcRequest, ret);
            }

            "GS009DetectMarkSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                // Same argument layout and raw image path as GS004DetectMarkSync.
                val imageUrl = params[0].asString
                val xOffset = params[1].asFloat
                val yOffset = params[2].asFloat
                val paperWidth = params[3].asFloat
                val paperHeight = params[4].asFloat
                val paperC = params[5].asFloat
                val paperK = params[6].asFloat
                val ret = xcsCppModule.GS009DetectMarkSync(imageUrl, xOffset, yOffset, paperWidth, paperHeight, paperC, paperK)
                XCSLog.d(TAG, "GS009DetectMarkSync: $ret")
                rpcSend.sendResponse(rpcRequest, ret);
            }
            "GS009CorrectImageSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val calibJsonPath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val imageUrl = FilePathHelper.requestPathToLocalPath(params[1].asString)
                // The region type is an integer passed between the source image and the corrected
                // output path.
                val imageRegionType = params[2].asInt
                val correctedImageUrl = FilePathHelper.requestPathToLocalPath(params[3].asString)
                XCSLog.d(
                    TAG,
                    "GS009CorrectImageSync: $calibJsonPath  $imageUrl $correctedImageUrl"
                )
                val ret = xcsCppModule
                        .GS009CorrectImageSync(calibJsonPath, imageUrl, imageRegionType, correctedImageUrl)
                XCSLog.d(TAG, "GS009CorrectImageSync: $ret")
                rpcSend.sendResponse(rpcRequest, ret.code == 0)
            }


            "checkBreakPointCreate" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val noTeflonRequestPath = params[0].asString
                val teflonRequestPath = params[1].asString
                val noTeflonPath = FilePathHelper.requestPathToLocalPath(noTeflonRequestPath)
                val teflonPath = FilePathHelper.requestPathToLocalPath(teflonRequestPath)
                // Both images are mapped from request paths, and the reply is true only when code
                // is 0.
                val ret = xcsCppModule.checkBreakPointCreate(noTeflonPath, teflonPath)
                XCSLog.d(TAG, "checkBreakPointCreate: $ret")
                rpcSend.sendResponse(rpcRequest, ret.code == 0);
            }

            "terminateDTFileProcess" -> {
                // The RIP service connection is closed before the native terminate call runs.
                ripServiceHelper.disconnect()

                val ret = xcsCppModule.terminateDTFileProcess()
                XCSLog.d(TAG, "terminateDTFileProcess: $ret")
                rpcSend.sendResponse(rpcRequest, ret);
            }

            "inkJetMdb" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val gcodePath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val savePath = FilePathHelper.requestPathToLocalPath(params[1].asString)
                val mbdFileName = params[2].asString
                // Empties the save folder first. The delete below then succeeds only if the folder
                // is really empty, and mkdirs makes sure it exists again.
                FileHelper.clearDirectory(File(savePath))//保存路径下删除所有文件
                val saveDir = File(savePath)
                if (saveDir.exists()) {
                    saveDir.delete()
                }
                saveDir.mkdirs()
                val ret = xcsCppModule.inkJetMbdSync(gcodePath, savePath, mbdFileName)
                XCSLog.d(TAG, "inkJetMdb: $ret")
                // On success the reply is data's "mbd" value, and on failure an empty string.
                rpcSend.sendResponse(rpcRequest, if (ret.code == 0) ret.data?.get("mbd") else "");
            }

            "generatePrnSync" -> {
                val params = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val svgPath = params[0].asString
                val lineWidth = params[1].asString
                val prnFilePath = params[2].asString
                val svgSavePath = FilePathHelper.requestPathToLocalPath(svgPath)
                val prnSavePath = FilePathHelper.requestPathToLocalPath(prnFilePath)
                // 异步处理 RIPService 连接
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // async followed by an immediate await gives the same result as calling
                        // connectRipService directly inside this coroutine.
                        val connected = async { connectRipService(this@WasmRpc) }.await()
                        if (!connected) {
                            XCSLog.e(TAG, "Failed to connect to RIPService")
                            rpcSend.sendResponse(rpcRequest, false)
                            return@launch
                        }
                        XCSLog.e(TAG, "Start to call generatePrnFile")
                        val ret = ripServiceHelper.generatePrnFile(
                            svgSavePath,
                            lineWidth,
                            prnSavePath
                        )
                        // 根据返回值决定是否成功
                        if (ret != null) {
                            rpcSend.sendResponse(rpcRequest, ret == 0) // 0 表示成功，非0 表示失败
                        } else {
                            XCSLog.e(TAG, "Failed to call generatePrnFile")
                            rpcSend.sendResponse(rpcRequest, false)
                        }
                    } catch (e: Exception) {
                        XCSLog.e(TAG, "Error in generatePrnSync", e)
                        rpcSend.sendResponse(rpcRequest, false)
                    }
                }
            }
            "apply_second_calib" -> {
                val params = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                )
                val inputPicPath = FilePathHelper.requestPathToLocalPath(params[0].asString)
                val optimizedParams = params[1].asString

                // decodeFile returns null for a missing or undecodable file. That case is answered
                // with error 1000, and print only writes to stdout.
                val bitmap = BitmapFactory.decodeFile(inputPicPath)
                if (bitmap == null) {
                    print("文件路径出错")
                    rpcSend.sendError(rpcRequest, 1000, "decode error")
                    return
                }
                // The native call gets the bitmap with its own width and height. It returns a new
                // bitmap plus points.
                val ret = nativeLib.applySecondCalib(bitmap, bitmap.width, bitmap.height, optimizedParams)
                val fileName = getFileNameFromPath(inputPicPath)
                // The output is written beside the input with a "correct_" prefix as JPEG at
                // quality 100, after any older file is deleted.
                val outputPath = "${getFileParentPath(inputPicPath)}/correct_${fileName}"
                val file = File(outputPath)
                if (file.exists()) {
                    file.delete()
                }
                file.createNewFile()


                val fOut = FileOutputStream(file)
                ret.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.flush()
                fOut.close()


                val resultMap = HashMap<String, Any?>()
                resultMap["newFilePath"] = FilePathHelper.localPathToWebPath(outputPath)
                resultMap["points"] = ret.point

                // The map is serialized to a JSON string with Gson before sending, so this reply
                // is a string and not an object like in other branches.
                rpcSend.sendResponse(rpcRequest, Gson().toJson(resultMap));
            }
            else -> {
                // Any method name not listed above throws, leaving the caller to report the miss.
                throw NoMatchMethodException(rpcRequest.service, rpcRequest.method)
            }
        }
    }

    /**
     * Closes the RIP service connection. The owner should call it when this handler is no longer
     * used.
     */
    fun cleanup() {
        ripServiceHelper.disconnect()
    }

    /**
     * Resolves relativePath under the app root and returns null if it escapes that root, for
     * example "../x".
     */
    private fun appRootChildPath(relativePath: String): String? {
        val rootPath = FileUtil.getAppRootPth(act)
        // Canonical forms collapse "." and ".." and links, so the check below compares real
        // locations.
        val root = File(rootPath).canonicalFile
        val target = File(root, relativePath).canonicalFile
        // Adding the separator keeps sibling folders out. With root /data/app, /data/appX fails
        // the check while /data/app/x passes. The root itself is allowed.
        if (target != root && !target.path.startsWith(root.path + File.separator)) {
            XCSLog.e(TAG, "path outside app root: $relativePath")
            return null
        }
        // Returns the plain joined string and not the canonical path, so the caller gets exactly
        // "root/relative".
        return "$rootPath/$relativePath"
    }

    companion object {
        fun getFileSuffix(filePath: String): String {
            // Returns the text after the last dot, for example "a/b.tar.gz" gives "gz". With no
            // dot, lastIndexOf gives -1, so the whole string comes back.
            return filePath.substring(filePath.lastIndexOf(".") + 1)
        }

        fun getFileNameFromPath(filePath: String): String {
            // Returns the text after the last "/", for example "/d/img.jpg" gives "img.jpg". A
            // string with no slash is returned unchanged.
            return filePath.substring(filePath.lastIndexOf("/") + 1)
        }
    }
}

/**
 * Extension form of the same last-slash split, for callers outside the class.
 */
fun String.getFileNameFromPath(): String {
    return this.substring(this.lastIndexOf("/") + 1)
}

/**
 * Returns everything before the last "/", for example "/a/b.jpg" gives "/a". A path without a
 * slash makes substring(0, -1) throw StringIndexOutOfBoundsException.
 */
fun getFileParentPath(path: String): String {
    return path.substring(0, path.lastIndexOf("/"))
}

/**
 * Extension form of getFileSuffix, with the same behaviour when there is no dot.
 */
fun String.getFileSuffix(): String {
    return this.substring(this.lastIndexOf(".") + 1)

}

/**
 * Re-encodes an image as JPEG at the given quality, keeping its pixel size. The input and output
 * may be the same file, because the bitmap is fully decoded before the output stream truncates it.
 */
fun compressImageKeepResolution(inputPath: String, outputPath: String, quality: Int = 80) {
    try {
        // 加载原图
        val bitmap = BitmapFactory.decodeFile(inputPath) ?: throw IllegalStateException("decode failed: $inputPath")

        // 创建输出文件
        val outputStream = FileOutputStream(outputPath)

        // 压缩图片并保存
        outputStream.use {
            // JPEG is used whatever the input format was, so a PNG path ends up holding JPEG
            // bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
            it.flush()
        }

        // 释放资源
        bitmap.recycle()
    } catch (e: Exception) {
        // Every failure, including a failed decode, is only printed and never rethrown, so callers
        // cannot tell whether the file was rewritten.
        e.printStackTrace()
    }
}

/**
 * Connects WasmRpc's RIPServiceHelper as a suspend call; returns connect's result as is.
 */
internal suspend fun connectRipService(rpc: WasmRpc): Boolean {
    return rpc.ripServiceHelper.connect()
}
