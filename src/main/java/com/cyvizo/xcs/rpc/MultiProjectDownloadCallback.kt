/*
 * Reports a MultiCloudDownload task to its request as maps tagged with the task id: code 0 with
 * progressValue during the transfer, code 1 with the destination path on success, and the failure
 * code otherwise. destPath is a shared Ref read at success time, so its owner may set or change
 * the path after creating the callback.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.MultiCloudCallback
import com.cyvizo.xlink.core.RpcRequest

import kotlin.jvm.internal.Ref

class MultiProjectDownloadCallback(
    private val extend: FileHelperRpcExtend,
    private val rpcRequest: RpcRequest,
    private val destPath: Ref.ObjectRef<String>
) : MultiCloudCallback {
    override fun onSuccess(id: String, result: String) {
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            mapOf(
                "code" to 1,
                "taskId" to id,
                "path" to destPath.element)
        )
    }

    override fun onProgress(id: String, progress: String) {
        println("cloud project download progress $progress")
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            mapOf(
                "code" to 0,
                "taskId" to id,
                "progressValue" to progress)
        )
    }

    override fun onFailure(id: String, error: String, code: Int) {
        println("cloud project download fail $error")
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            mapOf(
                "code" to code,
                "taskId" to id
            )
        )
    }
}
