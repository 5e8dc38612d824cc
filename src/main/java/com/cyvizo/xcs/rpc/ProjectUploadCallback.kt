package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.CloudUpload
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xlink.core.RpcRequest

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

open class ProjectUploadCallback(
    private val extend: FileHelperRpcExtend,
    private val rpcRequest: RpcRequest,
    private val shotImageUrl: String?,
    private val result: String
) : Callback {
    /**
     * Failure sends -3 if the upload was canceled, otherwise -1.
     */
    override fun onFailure(call: Call, e: IOException) {
        XCSLog.e(extend.TAG, "add project fail , e is $e")
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            if (CloudUpload.instance.isCanceled) -3 else -1
        )
        // The flag is read before it is reset. Reversing these steps would mean -3 is never sent.
        CloudUpload.instance.performCancelState(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // 200 sends 1, 20101 is passed on as it is, and any other code sends -1.
        when (response.code) {
            200 -> {
                extend.rpcInstructionSend.sendCallback(rpcRequest, 1)
                println("add project success:shotImageUrl: $shotImageUrl projectUrl: $result")
            }
            20101 -> {
                extend.rpcInstructionSend.sendCallback(rpcRequest, response.code)
            }
            else -> {
                extend.rpcInstructionSend.sendCallback(rpcRequest, -1)
            }
        }
        response.close()
    }
}
