/*
 * Forwards one cloud download to its request: success sends the result as a web path, and failure
 * sends the numeric code. Progress is deduplicated through progressCache, a Ref the creator may
 * share, so identical consecutive values go out once.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xlink.core.RpcRequest

import kotlin.jvm.internal.Ref

class ProjectDownloadProgressCallback(
    private val extend: FileHelperRpcExtend,
    private val rpcRequest: RpcRequest,
    private val progressCache: Ref.ObjectRef<String>
) : CloudCallback {
    override fun onSuccess(result: String) {
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            FilePathHelper.localPathToWebPath(result)
        )
        println("cloud project download success")
    }
    override fun onProgress(progress: String) {
        println("cloud project download progress $progress")
        // Only a change is sent: progress 10, 10, 20 produces callbacks 10 and 20.
        if (progressCache.element != progress) {
            extend.rpcInstructionSend.sendCallback(
                rpcRequest,
                progress
            )
        }
        progressCache.element = progress
    }
    override fun onFailure(error: String, code: Int) {
        println("cloud project download fail $code")
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            code
        )
    }
}
