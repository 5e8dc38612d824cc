/*
 * Routes RPC requests by method name to device actions in the activity, such as language
 * switching, clipboard access, vibration, app review prompts, network checks and opening web
 * pages, and replies through the supplied sender when a reply is due. Camera, login, file download
 * and video work are passed to the optional handler together with the request, so replies for
 * those must come from the handler. Params arrive as a JSON array string that is parsed with the
 * shared Gson instance, and many branches read only its first element. Methods with no branch go
 * to the optional extension callback, or raise an exception when no callback is set.
 */
package com.cyvizo.xcs.rpc

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.Statistic
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.AppReviewsHelper
import com.cyvizo.xcs.util.FileTypeUtil
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.PasteboardContent
import com.cyvizo.xcs.util.VibrationHelper
import com.cyvizo.xcs.util.copyToPasteboard
import com.cyvizo.xcs.util.pasteFromPasteboard
import com.cyvizo.xcs.util.pasteboardHaveContent
import com.cyvizo.xcs.util.safeGetParam
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.NetUtil

/**
 * When nativeRpcHandler is null, the methods delegated to it get no response from this class.
 */
class NativeRpc(
    private val act: AppCompatActivity,
    private val rpcSend: IRpcSend,
    private val openWebInApp: (String) -> Unit,
    private val nativeRpcHandler: INativeRpcHandler? = null,
    private val extMethod: ((rpcRequest: RpcRequest) -> Unit)? = null,
) : IRpc {

    companion object {
        /**
         * Lives in the companion object, so every instance shares it. It is keyed by the first
         * param of startVideoRecordAndCorrect, so requests without that param share one key, and a
         * repeated key replaces the earlier sender and request pair.
         */
        val localMapping = mutableMapOf<String, Pair<IRpcSend, RpcRequest>>()
    }

    /**
     * Set by both takePicture and openLogin, and each call overwrites it, so only the most recent
     * of those requests is kept.
     */
    var picRequest: RpcRequest? = null

    val TAG = "NativeRpc"

    override fun handle(rpcRequest: RpcRequest) {
        println()
        when (rpcRequest.method) {
            "updateLanguageType" -> {
                // Indexing [0] throws if the array is empty, and Gson throws if params is not a
                // JSON array; neither case is caught here.
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)[0].asString
                LanguageUtil.setLanguage(act, data)
                rpcSend.sendResponse(rpcRequest, "1")
                nativeRpcHandler?.onLanguageUpdated(data)
            }
            "commonIntentInvoke" -> {
                nativeRpcHandler?.handlerIntent(rpcRequest)
            }
            "takePicture" -> {
                picRequest = rpcRequest
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                nativeRpcHandler?.takePicture(rpcRequest, data)
            }
            "openLogin" -> {
                // The assignment and the parsing run later, on the UI thread, so picRequest is not
                // yet updated when handle returns.
                act.runOnUiThread {
                    picRequest = rpcRequest
                    val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)[0].asString
                    nativeRpcHandler?.openLogin(data, rpcRequest)
                }
            }
            "openWebInApp" -> {
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)[0].asString
                openWebInApp.invoke(data)
                rpcSend.sendResponse(rpcRequest, "1")
            }
            "getLanguageText" -> {
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)[0].asString
                val language = LanguageUtil.getLanguageString(data)

                rpcSend.sendResponse(rpcRequest, language)
            }
            "downloadAndOpenFile" -> {
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                nativeRpcHandler?.downloadAndOpenFile(rpcRequest, data)
            }
            "downloadAndShareFile" -> {
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                nativeRpcHandler?.downloadAndShareFile(rpcRequest, data)
            }
            "startVideoRecordAndCorrect" -> {
                // safeGetParam tolerates a missing first element, and the elvis default keeps the
                // map key non-null.
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                    .safeGetParam(0)?.asString ?: ""
                localMapping[data] = Pair(rpcSend, rpcRequest)
                nativeRpcHandler?.startVideoRecordAndCorrect(rpcRequest, data)
            }
            "correctPicture" -> {
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                nativeRpcHandler?.correctPicture(rpcRequest, data)
            }
            "showAppReviews" -> {
                AppReviewsHelper.showAppReviews(act)
            }
            "isAllowReviews" -> {
                // Once a positive answer has been saved, this branch always replies false without
                // querying. Otherwise it queries, and saves the state only when the answer is
                // true.
                if (Statistic.getAppReviewsState(act)) {
                    rpcSend.sendResponse(rpcRequest, false)
                } else {
                    AppReviewsHelper.isAllowReviews {
                        if (it) {
                            Statistic.saveAppReviewsState(act)
                        }

                        rpcSend.sendResponse(rpcRequest, it)
                    }
                }
            }
            "copyToPasteboard" -> {
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)[0].asString
                act.copyToPasteboard(data)
            }
            "pasteboardHaveContent" -> {
                rpcSend.sendResponse(rpcRequest, pasteboardHaveContent(act))
            }
            "pasteFromPasteboard" -> {
                val content = pasteFromPasteboard(act)
                // A null paste and an unrecognized content type both reply with an empty string,
                // while text and image replies are maps with type and content keys.
                if (content == null) {
                    rpcSend.sendResponse(rpcRequest, "")
                } else {
                    when (content) {
                        is PasteboardContent.Text -> {
                            rpcSend.sendResponse(rpcRequest, mutableMapOf("type" to "text", "content" to content.value))
                        }
                        is PasteboardContent.Image -> {
                            val uriFileType = FileTypeUtil.getUriFileType(act, content.value)
                            // The path joins the service form of the content URI, the virtual
                            // picture path and the detected file type, in that order.
                            val imagePath =
                                FilePathHelper.localPathToServicePath(content.value.toString()) + FilePathHelper.virtualPicturePath + uriFileType
                            rpcSend.sendResponse(rpcRequest, mutableMapOf("type" to "image", "content" to imagePath))
                        }
                        else -> {
                            rpcSend.sendResponse(rpcRequest, "")
                        }
                    }
                }
            }
            "generateImpactFeedback" -> {
                VibrationHelper.vibrate(act)
            }
            "deviceDidConnect" -> {
                // A missing param defaults to true, so only an explicit false finishes the video
                // recording. The reply is "1" in both cases.
                val data = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                    .safeGetParam(0)?.asBoolean ?: true
                XCSLog.e(TAG, "deviceDidConnect is invoke , data is -> $data")
                if (!data) {
                    nativeRpcHandler?.finishVideoRecord()
                }
                rpcSend.sendResponse(rpcRequest, "1")
            }
            "isNetConnection" -> {
                rpcSend.sendResponse(rpcRequest, NetUtil.isNetConnection(act))
            }
            else -> {
                // The labelled return leaves handle once extMethod has run, so the throw below is
                // reached only when extMethod is null.
                extMethod?.also {
                    it.invoke(rpcRequest)
                    return@handle
                }

                throw NoMatchMethodException(rpcRequest.service, rpcRequest.method)
            }
        }
    }
}
