/*
 * First step of the two-step cloud download. After the screenshot file arrives, it is re-encoded
 * and rewritten, then FileHelperRpcExtend.downloadProjectFile fetches the .xcs with the same
 * fileId, fileName and extId Refs, ending in ProjectFileDownloadCallback. Progress sends 0 and any
 * failure -1, so the caller sees only coarse states until the project step.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.util.Base64Util
import com.cyvizo.xlink.core.RpcRequest

import java.io.File

import kotlin.jvm.internal.Ref

class ShotImageDownloadCallback(
    private val extend: FileHelperRpcExtend,
    private val shotImageFile: File,
    private val xcsFile: File,
    private val xcsFileUrl: String,
    private val fileId: Long,
    private val fileName: Ref.ObjectRef<String>,
    private val extId: Ref.ObjectRef<String>,
    private val rpcRequest: RpcRequest
) : CloudCallback {
    override fun onSuccess(result: String) {
        // The screenshot goes through base64 into a millis-named file in project/image. renameTo
        // then moves that copy back over shotImageFile, so the stored image is the one written by
        // saveBase64ToFile.
        val localShotFile = File(
            extend.localShotImageStart
                    + File.separator
                    + System.currentTimeMillis()
                    + extend.projectShotSuffix
        )
        // If encoding returns null or the save fails, a failure is sent and the project
        // download is not started.
        val base64 =
            Base64Util.imageFileToBase64(shotImageFile.path)
        if (base64 != null) {
            val shotBase64SaveSuccess =
                Base64Util.saveBase64ToFile(base64, localShotFile)
            if (shotBase64SaveSuccess) {
                extend.renameTo(localShotFile, shotImageFile)
                FileHelperRpcExtend.downloadProjectFile(
                    xcsFile,
                    xcsFileUrl,
                    fileId,
                    fileName,
                    extId,
                    extend,
                    rpcRequest
                )
            } else {
                extend.rpcInstructionSend.sendCallback(rpcRequest, -1)
            }
        } else {
            extend.rpcInstructionSend.sendCallback(rpcRequest, -1)
        }
    }

    override fun onProgress(progress: String) {
        extend.rpcInstructionSend.sendCallback(rpcRequest, 0)
    }

    override fun onFailure(error: String, code: Int) {
        extend.rpcInstructionSend.sendCallback(rpcRequest, -1)
    }
}
