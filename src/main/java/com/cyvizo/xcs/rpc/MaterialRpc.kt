/*
 * Dispatches RPC requests by method name, either forwarding them to the page's `window.openApi`
 * JavaScript object or serving them from the local material database. JavaScript-bound requests go
 * through `convertRequest`, which runs a script via `nativeRpcHandler` and turns the text result
 * into a Boolean, Int or String before it is sent back. Database results are written to
 * timestamped JSON files under `rootMaterialFileDir`, and the reply carries the service path of
 * that file rather than its content. `generateGCode` and `measureDistance` are two-step flows: the
 * original request is parked in the shared `cacheRpc` map and answered only when the matching
 * `...Callback` request arrives later. Any method not listed ends in `NoMatchMethodException`.
 */
package com.cyvizo.xcs.rpc

import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.common.ImagePickerListenerProxy
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.repository.MaterialRepository
import com.cyvizo.xcs.database.util.MaterialFileUtil
import com.cyvizo.xcs.util.FileTypeUtil
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * When `nativeRpcHandler` is null, every branch that relies on it silently does nothing, and the
 * JavaScript-forwarding branches then never send a response.
 */
class MaterialRpc(
    private val act: FragmentActivity,
    private val rpcSend: IRpcSend,
    private val nativeRpcHandler: INativeRpcHandler? = null
) : IRpc {
    companion object {
        /**
         * Keyed by the method name of the request still waiting for its callback, and shared by
         * all instances through the companion object. Only one pending request per method can be
         * held, so a second `generateGCode` sent before the first callback replaces the earlier
         * entry, and that earlier request is never answered.
         */
        val cacheRpc = mutableMapOf<String, Pair<IRpcSend, RpcRequest>>()
    }

    /**
     * Set by `takePicture`, `selectPhoto` and `cropImage`, and each of those assignments replaces
     * whatever request was stored before.
     */
    var cameraEditRequest: RpcRequest? = null

    /**
     * The directory is only created on demand by the two query branches that write temporary JSON
     * files.
     */
    val rootMaterialFileDir = FileUtil.getAppRootPth(act) + "/material"
    val materialRepository = MaterialRepository(AppDatabase.getDatabase(act).materialDao())

    /**
     * `params` is pasted into the script verbatim, so callers must pass a ready JavaScript
     * expression such as a JSON text or a quoted string. `isReverse` is handed to the handler
     * unchanged.
     */
    private fun convertRequest(
        rpcRequest: RpcRequest,
        params: Any? = null,
        isReverse: Boolean = false,
        resultCallBack: ((Any) -> Unit)? = null
    ) {
        // With no params the call takes no arguments, so `checkDeviceStatus` becomes
        // `window.openApi.checkDeviceStatus();`.
        val script = "window.openApi.${rpcRequest.method}(${params});".takeIf { params != null }
            ?: "window.openApi.${rpcRequest.method}();"
        nativeRpcHandler?.evaluateJavascript(script, isReverse) { raw ->
            println("MaterialRpc->${rpcRequest.method} result: $raw")
            // Booleans and integers come back as text from the JavaScript side
            val result: Any = when {
                raw == "true" || raw == "false" -> raw.toBoolean()
                // `toIntOrNull` leaves non-integers as text: "3.5", a quoted string, or a value
                // too large for Int such as "3000000000" all stay strings.
                raw.toIntOrNull() != null -> raw.toInt()
                else -> raw
            }
            // Branches that pass no callback (`generateGCode`, `measureDistance`,
            // `cancelWalkBorder`) discard the JavaScript result.
            resultCallBack?.invoke(result)
        }
    }

    /**
     * Each matched branch returns explicitly, so only unknown method names fall through to the
     * exception at the end.
     */
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "checkDeviceStatus" -> {
                convertRequest(rpcRequest) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
                return
            }
            "processByGCode" -> {
                // Params are a JSON array whose first element is the file path. For example,
                // `["a.gcode"]` is forwarded as `{"filePath":"a.gcode"}`.
                val fileStr =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                        .get(0).asString
                val data = JSONObject()
                data.put("filePath", fileStr)
                convertRequest(rpcRequest, data.toString()) {
                    // Unlike the other forwarding branches, this result goes out through
                    // `sendCallback` rather than `sendResponse`.
                    rpcSend.sendCallback(rpcRequest, it)
                }
                return
            }
            "walkBorderByGCode" -> {
                val filePath =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                        .get(0).asString
                val data = JSONObject()
                data.put("filePath", filePath)
                convertRequest(rpcRequest, data.toString()) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
                return
            }
            "generateGCodeCallback" -> {
                // Here params are a JSON object rather than an array, and `getString` throws if
                // `filePath` is missing.
                val data = JSONObject(rpcRequest.params)
                val filePath = data.getString("filePath")
                val callBack = cacheRpc["generateGCode"]
                callBack?.let {
                    // The answer goes to the cached original request through the sender it arrived
                    // with. The callback request itself receives no response.
                    it.first.sendResponse(it.second, filePath)
                }
                // The entry is removed even when nothing was cached, so a repeated callback is a
                // no-op.
                cacheRpc.remove("generateGCode")
                return
            }
            "generateGCode" -> {
                val params = rpcRequest.params
                // The request is cached before the script runs, so the callback can find it even
                // if it arrives quickly. The raw params text goes into the script unchanged.
                cacheRpc[rpcRequest.method] = Pair(rpcSend, rpcRequest)
                convertRequest(rpcRequest, params)
                return
            }
            "isSupportWalkBorder" -> {
                convertRequest(rpcRequest) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
                return
            }
            "checkProcessStatus" -> {
                convertRequest(rpcRequest) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
                return
            }
            "checkIsRealTimeBorder" -> {
                convertRequest(rpcRequest) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
                return
            }
            "cancelWalkBorder" -> {
                // Fire-and-forget: no response is sent for a cancel.
                convertRequest(rpcRequest)
                return
            }
            "takePicture" -> {
                cameraEditRequest = rpcRequest
                // No response is sent here; the request object is handed to the handler along with
                // the capture.
                nativeRpcHandler?.takePictureForEdit(rpcRequest)
                return
            }
            "openWebView" -> {
                val url = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                    .get(0).asString
                nativeRpcHandler?.openWebView(url, false)
                // "1" is returned immediately, whether or not a web view was actually opened.
                rpcSend.sendResponse(rpcRequest, "1")
                return
            }
            "selectPhoto" -> {
                cameraEditRequest = rpcRequest
                nativeRpcHandler?.showImagePicker(act, object : ImagePickerListenerProxy {
                    private fun responsePhoto(imageUri: Uri) {
                        val fileType = FileTypeUtil.getUriFileType(act, imageUri)
                        // The reply concatenates the service path of the URI, `virtualPicturePath`
                        // and the detected file type, with no separators added.
                        rpcSend.sendResponse(
                            rpcRequest,
                            "${FilePathHelper.localPathToServicePath(imageUri.toString())}${FilePathHelper.virtualPicturePath}${fileType}"
                        )
                    }

                    override fun onImageSelected(imageUri: Uri) {
                        responsePhoto(imageUri)
                    }

                    override fun onCameraImageCaptured(imageUri: Uri) {
                        responsePhoto(imageUri)
                    }

                    override fun onSelectCanceled() {
                        // Cancelling the picker is reported as error code -1.
                        rpcSend.sendError(rpcRequest, -1, "onSelectedCanceled")
                    }
                })
                return
            }
            "closeWebView" -> {
                // No response is sent for this method.
                nativeRpcHandler?.closeWebView()
                return
            }
            "cropImage" -> {
                cameraEditRequest = rpcRequest
                val path =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                        .get(0).asString
                // The check is case-sensitive, so a path ending in "SVG" is not rejected. Rejected
                // files get a toast posted via `runOnUiThread` and an empty-string response, not
                // an error.
                if (path.endsWith("svg")) {
                    act.runOnUiThread {
                        Toast.makeText(
                            act,
                            LanguageUtil.getLanguageString("app_v2_2.str_svg_not_supported"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    rpcSend.sendResponse(rpcRequest, "")
                    return
                }
                // Only one leading slash is stripped, so a local path "/data/x.png" becomes
                // "data/x.png".
                var imagePath = FilePathHelper.requestPathToLocalPath(path).removePrefix("/")
                // drop the "?xcstest" suffix from the path
                if (imagePath.contains("?xcstest")) {
                    // Everything from the marker on is dropped, so "a/b.png?xcstest=1" becomes
                    // "a/b.png".
                    imagePath = imagePath.substringBefore("?xcstest")
                }
                println("cropImage imagePath: $imagePath")
                nativeRpcHandler?.cropImage(rpcRequest, imagePath)
                return
            }
            "didReceiveEvent" -> {
                // The params text is embedded as a raw JSON value inside the event envelope, so it
                // must already be valid JSON.
                val data = rpcRequest.params
                val json =
                    "{\"data\":{\"service\":\"custom-material\",\"eventName\":\"${rpcRequest.method}\",\"data\":$data},\"type\":\"event\"}\n"
                val script =
                    "for (let i = 0; i < window.frames.length; i++) {\nconst iframeWindow = window.frames[i];\niframeWindow.postMessage({ 'from': 'app', 'resultData': $json }, '*');\n}\nwindow.openApi.linkNativeCallBack($json)"
                nativeRpcHandler?.evaluateJavascript(script, true) { }
                return
            }
            "updateUseTime" -> {
                val materialId =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                        .get(0).asLong
                val time = System.currentTimeMillis()
                // The current wall-clock time in milliseconds is recorded as the modify date of
                // the given material id.
                materialRepository.updateModifyDate(materialId, time)
                rpcSend.sendResponse(rpcRequest, "success")
                return
            }
            "addMaterial" -> {
                val path =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                        .get(0).asString
                // The first param is a request path to a file holding a JSON array of materials,
                // and its text is parsed by `JSONArray` below.
                val materials = FileUtil.readFileI(FilePathHelper.requestPathToLocalPath(path))
                val allKeys =
                    materialRepository.selectAllId()?.map { id -> id.id } ?: arrayListOf()
                MaterialFileUtil.addMaterial(act, JSONArray(materials), allKeys)
                rpcSend.sendResponse(rpcRequest, "success")
                return
            }
            "updateMaterial" -> {
                val path =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                        .get(0).asString
                val materials = FileUtil.readFileI(FilePathHelper.requestPathToLocalPath(path))
                MaterialFileUtil.updateMaterial(act, JSONArray(materials))
                rpcSend.sendResponse(rpcRequest, "success")
                return
            }
            "deleteMaterial" -> {
                val materialId = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                ).get(0).asLong
                // Replies "success" regardless of whether any row matched.
                materialRepository.deleteById(materialId)
                rpcSend.sendResponse(rpcRequest, "success")
                return
            }
            "deleteAllMaterial" -> {
                val company = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                ).get(0).asString
                // Deletes by the string given as the first param and always replies "success".
                materialRepository.deleteByCustom(company)
                rpcSend.sendResponse(rpcRequest, "success")
                return
            }
            "measureDistance" -> {
                // Same two-step pattern as `generateGCode`. The reply is sent later from
                // `measureDistanceCallback`.
                cacheRpc[rpcRequest.method] = Pair(rpcSend, rpcRequest)
                convertRequest(rpcRequest)
                return
            }
            "measureDistanceCallback" -> {
                val success = InstructionParse.gson.fromJson(
                    rpcRequest.params,
                    JsonArray::class.java
                ).get(0).asBoolean
                val sender = cacheRpc["measureDistance"]
                sender?.let {
                    // A true flag answers the cached request with `true`; a false flag answers it
                    // with error code 0 "fail".
                    if (success) {
                        it.first.sendResponse(it.second, success)
                    } else {
                        it.first.sendError(it.second, 0, "fail")
                    }
                }
                cacheRpc.remove("measureDistance")
                return
            }
            "getMaterialByProductId" -> {
                val productJson =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val productId = productJson.get(0).asString
                val needResetMaterialSetting =
                    (if (productJson.size() > 1) productJson.get(1).asString else "false")
                val materials = materialRepository.selectByProductId(
                    productId, needResetMaterialSetting
                )?.map {
                    it.jsonData
                }
                // A null query result becomes "[]". Otherwise the list's `toString` wraps the
                // items in brackets separated by ", ", which forms a JSON array only when each
                // `jsonData` is itself JSON text.
                val result = materials?.toString() ?: "[]"
                val materialDir = File(rootMaterialFileDir)
                if (!materialDir.exists()) {
                    materialDir.mkdirs()
                }
                val tempFile =
                    File(materialDir, "temp_device_material_${System.currentTimeMillis()}.json")
                // Names carry a millisecond timestamp, so a same-millisecond name clash is handled
                // by deleting the old file first.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                FileUtil.writeFileR(result, tempFile.absolutePath)
                // The caller receives the service path of the file, not the JSON content.
                val serviceUrl = FilePathHelper.localPathToServicePath(tempFile.absolutePath)
                rpcSend.sendResponse(rpcRequest, serviceUrl)
                return
            }
            "getDeviceInfo" -> {
                val imagePath =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                        .get(0).asString
                // `JSONObject.quote` turns the path into a JavaScript string literal with quotes
                // escaped, so `a"b` becomes `"a\"b"`.
                convertRequest(rpcRequest, JSONObject.quote(imagePath)) {
                    rpcSend.sendResponse(rpcRequest, it)
                }
                return
            }
            "getAllOfficeMaterialIdAndUpdateAt" -> {
                val type =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                        .get(0).asString
                val ids = materialRepository.selectIdAndUpdateAt(type)
                val dataMap = ids?.map {
                    // Requires every row to have `updatedAt`; the `!!` throws on the first null.
                    hashMapOf("id" to it.id.toLong(), "updatedAt" to it.updatedAt!!)
                }
                // A null query result is sent as a null response rather than an empty list.
                rpcSend.sendResponse(rpcRequest, dataMap)
                return
            }
            "getMaterialByMaterialId" -> {
                val materialId =
                    InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                        .get(0).asLong
                val material = materialRepository.selectById(materialId)
                val result: String? = material?.jsonData
                // A missing material is reported as error code 1000, and no file is written in
                // that case.
                if (result == null) {
                    rpcSend.sendError(
                        rpcRequest,
                        1000,
                        "material not exist"
                    )
                    return
                }
                val materialDir = File(rootMaterialFileDir)
                if (!materialDir.exists()) {
                    materialDir.mkdirs()
                }
                val tempFile =
                    File(materialDir, "temp_one_material_${System.currentTimeMillis()}.json")
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                FileUtil.writeFileR(result, tempFile.absolutePath)
                val serviceUrl = FilePathHelper.localPathToServicePath(tempFile.absolutePath)
                rpcSend.sendResponse(rpcRequest, serviceUrl)
                return
            }
        }
        // Reached only by method names that match no branch above.
        throw NoMatchMethodException(rpcRequest.service, rpcRequest.method)
    }
}
