/*
 * Answers a selectPhoto request once the image picker finishes. A picked or camera-captured image
 * is replied with its Uri as a service path plus virtualPicturePath and the type from
 * getUriFileType, while a cancel becomes error -1. Each instance serves one request.
 */
package com.cyvizo.xcs.rpc

import android.net.Uri

import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.common.ImagePickerListenerProxy
import com.cyvizo.xlink.core.RpcRequest

class ImagePathListener(
    private val extend: FileHelperRpcExtend,
    private val rpcRequest: RpcRequest
) : ImagePickerListenerProxy {

    override fun onImageSelected(imageUri: Uri) {
        responsePhoto(imageUri)
    }

    override fun onCameraImageCaptured(imageUri: Uri) {
        responsePhoto(imageUri)
    }

    override fun onSelectCanceled() {
        extend.rpcInstructionSend.sendError(
            rpcRequest, -1,
            "onSelectedCanceled"
        )
    }

    private fun responsePhoto(imageUri: Uri) {
        val ext = extend.getUriFileType(imageUri)
        extend.rpcInstructionSend.sendResponse(
            rpcRequest,
            FilePathHelper.localPathToServicePath(imageUri.toString()) +FilePathHelper.virtualPicturePath + ext
        )
    }
}
