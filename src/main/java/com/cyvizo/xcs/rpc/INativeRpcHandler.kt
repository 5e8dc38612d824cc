package com.cyvizo.xcs.rpc

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonArray
import com.cyvizo.xcs.common.ImagePickerListenerProxy
import com.cyvizo.xlink.core.RpcRequest

/**
 * Native actions called from the web side over RPC. Methods that get an RpcRequest also get the
 * request the result belongs to.
 */
interface INativeRpcHandler {
    /**
     * 打开WebView
     *
     * @param url        需要访问的网址
     * @param showHeader 是否显示顶部的TitleBar
     */
    fun openWebView(url: String, showHeader: Boolean)

    /**
     * loginType is passed on exactly as received.
     */
    fun openLogin(loginType : String, rpcRequest: RpcRequest)

    /**
     * 获取处理之后的意图
     */
    fun handlerIntent(rpcRequest: RpcRequest)

    /**
     * 关闭WebView
     */
    fun closeWebView()

    /**
     * 调用拍照矫正功能
     *
     * @param rpcRequest
     */
    fun correctPicture(rpcRequest: RpcRequest, params: JsonArray)

    /**
     * 调用拍照
     *
     * @param rpcRequest
     */
    fun takePicture(rpcRequest: RpcRequest, params: JsonArray)

    /**
     * 调用拍照编辑功能
     * @param rpcRequest
     */
    fun takePictureForEdit(rpcRequest: RpcRequest)

    /**
     * 开始录像矫正
     *
     * @param rpcRequest rpcRequest
     */
    fun startVideoRecordAndCorrect(rpcRequest: RpcRequest, snCode: String)

    /**
     * 停止录像
     */
    fun finishVideoRecord()

    /**
     * 分享文件
     *
     * @param filePath 文件路径
     */
    fun shareFile(filePath: String)


    /**
     * function invoke [WebView.evaluateJavascript]
     * @param script script
     * @param isReverse function:invoke and return callback result
     */
    fun evaluateJavascript(script: String, isReverse: Boolean, callback: (String) -> Unit)


    /**
     * 底部弹框
     * @param activity fragmentActivity
     * @param listener 监听
     */
    fun showImagePicker(activity: FragmentActivity, listener: ImagePickerListenerProxy)

    /**
     * Both download methods take their arguments as a positional JsonArray, as correctPicture and
     * takePicture do.
     */
    fun downloadAndOpenFile(rpcRequest: RpcRequest,params: JsonArray)

    fun downloadAndShareFile(rpcRequest: RpcRequest,params: JsonArray)

    /**
     * imagePath is a plain string, not a JsonArray.
     */
    fun cropImage(rpcRequest: RpcRequest, imagePath: String)

    /**
     * Called with the new language string when the language changes.
     */
    fun onLanguageUpdated(language: String)
}
