/*
 * Bridges the screenshot and project stages of an upload. It keeps every argument
 * uploadProjectFile needs and deletes the temporary screenshot file in both outcomes. On success
 * it starts the project upload with the screenshot's result as shotImageUrl; progress sends a bare
 * 0 and failure sends the upload code.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil

import java.io.File

class ShotFileUploadCallback(
    private val tempImageFilePath: String,
    private val extend: FileHelperRpcExtend,
    private val fileName: String,
    private val baseUrl: String?,
    private val xcsFile: File,
    private val toPathXcs: String,
    private val token: String?,
    private val apiUrl: String?,
    private val deviceExtID: String?,
    private val rpcRequest: RpcRequest
) : CloudCallback {
    override fun onSuccess(result: String) {
        FileUtil.deleteFile(tempImageFilePath)
        // The request's immediate reply comes from uploadProjectFile, so it only arrives after the
        // screenshot upload has succeeded.
        extend.uploadProjectFile(
            result,
            fileName,
            baseUrl,
            xcsFile,
            toPathXcs,
            token,
            apiUrl,
            deviceExtID,
            rpcRequest
        )
    }

    override fun onProgress(progress: String) {
        extend.rpcInstructionSend.sendCallback(rpcRequest, 0)
    }

    override fun onFailure(error: String, code: Int) {
        FileUtil.deleteFile(tempImageFilePath)
        XCSLog.e(extend.TAG, "uploadShortFile fail , e is $error , code is $code")
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            code
        )
    }
}
