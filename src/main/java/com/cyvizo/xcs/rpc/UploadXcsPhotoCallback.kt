/*
 * Reports an uploadXcsPhoto transfer as maps on the request: code 0 with progress while sending,
 * code 1 with the result as url on success, and the failure code otherwise. The local photo at
 * filePath is deleted only after a successful upload, so a failed one stays available to send
 * again.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil

class UploadXcsPhotoCallback(
    private val extend: FileHelperRpcExtend,
    private val filePath: String,
    private val rpcRequest: RpcRequest
) : CloudCallback {
    override fun onSuccess(result: String) {
        XCSLog.e(extend.TAG, "uploadXcsPhoto success , result is $result")
        FileUtil.deleteFile(filePath)
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            mapOf("code" to 1, "url" to result)
        )
    }

    override fun onProgress(progress: String) {
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            mapOf("code" to 0, "progress" to progress)
        )
    }

    override fun onFailure(error: String, code: Int) {
        XCSLog.e(extend.TAG, "uploadXcsPhoto fail , e is $error , code is $code")
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            mapOf("code" to code)
        )
    }
}
