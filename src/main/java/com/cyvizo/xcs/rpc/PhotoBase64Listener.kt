/*
 * Answers a selectPhotoConvertBase64 request with the picked or captured image, read as base64
 * through the activity, or with error -1 when the picker is cancelled. One instance serves one
 * request.
 */
package com.cyvizo.xcs.rpc

import android.net.Uri

import com.cyvizo.xcs.common.ImagePickerListenerProxy
import com.cyvizo.xcs.util.Base64Util
import com.cyvizo.xlink.core.RpcRequest

/**
 * 拍照获取base64数据
 */
class PhotoBase64Listener(private val extend: FileHelperRpcExtend, private val rpcRequest: RpcRequest)
    : ImagePickerListenerProxy {

    override
    fun onImageSelected(imageUri: Uri) {
        responsePhoto(imageUri)
    }

    override
    fun onCameraImageCaptured(imageUri: Uri) {
        responsePhoto(imageUri)
    }

    private fun responsePhoto(imageUri: Uri) {
        val base64 = Base64Util.uriToBase64(extend.activity, imageUri)
        extend.rpcInstructionSend.sendResponse(rpcRequest, base64)
    }

    override
    fun onSelectCanceled() {
        extend.rpcInstructionSend.sendError(rpcRequest, -1, "onSelectedCanceled")
    }
}
