/*
 * Handles the HTTP reply of CloudUpload.requestAddFile, the step that registers an uploaded
 * project, and turns it into one callback on the request: 1 for success, 20101 passed through, -1
 * otherwise. It is declared open, and uploadProjectFile creates it as an anonymous subclass.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.CloudUpload
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xlink.core.RpcRequest

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

open class ProjectUploadCallback(
    private val extend: FileHelperRpcExtend,
    private val rpcRequest: RpcRequest,
    private val shotImageUrl: String?,
    private val result: String
) : Callback {
    /**
     * A transport failure sends -3 when the upload was cancelled through the cancel branches and
     * -1 otherwise. The flag is then cleared so the next upload starts uncancelled.
     */
    override fun onFailure(call: Call, e: IOException) {
        XCSLog.e(extend.TAG, "add project fail , e is $e")
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            if (CloudUpload.instance.isCanceled) -3 else -1
        )
        CloudUpload.instance.performCancelState(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // 200 sends 1, the business code 20101 that a 200 reply's body may carry is passed on as
        // it is, and any other HTTP code sends -1.
        val code = if (response.code == 200) {
            // A body that is missing or not JSON counts as plain success 200.
            runCatching { JSONObject(response.body!!.string()).optInt("code") }.getOrNull()
                ?.takeIf { it == 20101 } ?: 200
        } else response.code
        when (code) {
            200 -> {
                extend.rpcInstructionSend.sendCallback(rpcRequest, 1)
                println("add project success:shotImageUrl: $shotImageUrl projectUrl: $result")
            }
            20101 -> {
                extend.rpcInstructionSend.sendCallback(rpcRequest, code)
            }
            else -> {
                extend.rpcInstructionSend.sendCallback(rpcRequest, -1)
            }
        }
        response.close()
    }
}
