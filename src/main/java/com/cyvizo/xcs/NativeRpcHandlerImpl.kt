/*
 * Serves JS-to-native RPC calls against a single host activity. Some calls reply directly through
 * rpcSend. Others only launch an activity with a NewMainActivity request code and send no response
 * here. Both download methods share one flow: resolve a file name, place it in a subfolder of the
 * app root, reject names that resolve outside that folder, and delete any old copy. They then
 * download and either share or open the file, replying with code 0 on success or -1 with a
 * message. Web-view calls act only when the host is a NewMainActivity.
 */
package com.cyvizo.xcs

import android.content.Intent
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonArray
import com.cyvizo.xcs.camera.CameraActivity
import com.cyvizo.xcs.camera.CameraEntryActivity
import com.cyvizo.xcs.camera.CorrectHelper
import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.common.ImagePickerListenerProxy
import com.cyvizo.xcs.common.XCSContext
import com.cyvizo.xcs.download.FileDownloadHelper
import com.cyvizo.xcs.editor.EditorPageHelper
import com.cyvizo.xcs.login.LoginHelper
import com.cyvizo.xcs.login.LoginType
import com.cyvizo.xcs.rpc.CommonIntentInvokeHelper
import com.cyvizo.xcs.rpc.INativeRpcHandler
import com.cyvizo.xcs.rpc.getFileNameFromPath
import com.cyvizo.xcs.second_calibrate.video_record.VideoRecordAndPreviewActivity
import com.cyvizo.xcs.util.FileTypeUtil
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil

import java.io.File
import java.util.UUID

/**
 * JS调用Native方法的实现类
 */
class NativeRpcHandlerImpl(
    private val act: AppCompatActivity,
    private val rpcSend: IRpcSend
) : INativeRpcHandler {

    /**
     * Lazy, so the helper is first built when handlerIntent runs.
     */
    private val commonIntentInvokeHelper by lazy {
        CommonIntentInvokeHelper(act, rpcSend, null)
    }

    override fun takePicture(rpcRequest: RpcRequest, params: JsonArray) {
        // The picture parameters are stored before the camera opens so the camera flow can read
        // them.
        CorrectHelper.bindTakePictureData(params)
        CameraActivity.start(act, NewMainActivity.REQUEST_CAMERA_CORRECT_CODE)
    }

    override fun correctPicture(rpcRequest: RpcRequest, params: JsonArray) {
        CorrectHelper.bindCorrectPictureData(act, params) {
            // The corrected image's local path is converted to a service path before it is
            // returned to JS.
            rpcSend.sendResponse(rpcRequest, FilePathHelper.localPathToServicePath(it))
        }
    }

    override fun startVideoRecordAndCorrect(rpcRequest: RpcRequest, snCode: String) {
        VideoRecordAndPreviewActivity.start(act, snCode)
    }

    override fun finishVideoRecord() {
        VideoRecordAndPreviewActivity.finishActivity()
    }

    override fun openLogin(loginType: String, rpcRequest: RpcRequest) {
        // Any value other than "google" or "apple", including an empty string, selects Facebook
        // login.
        val type = when {
            loginType == "google" -> LoginType.GOOGLE
            loginType == "apple" -> LoginType.APPLE
            else -> LoginType.FACEBOOK
        }
        LoginHelper.instance.startLogin(type, act)
    }

    override fun downloadAndShareFile(rpcRequest: RpcRequest, params: JsonArray) {
        try {
            // Index 0 is the cloud URL and index 1 is the file name. A missing or non-string entry
            // throws into the catch below, which sends a failure response.
            val cloudUrl = params[0].asString
            var fileName = params[1].asString
            val dirFile = File(FileUtil.getAppRootPth(act), "download_share")
            // An empty name falls back to one taken from the URL by getFileNameFromPath.
            if (TextUtils.isEmpty(fileName)) {
                fileName = cloudUrl.getFileNameFromPath()
            }

            FileUtil.createDirs(dirFile.absolutePath)
            val path = dirFile.absolutePath + File.separator + fileName
            val file = File(path)
            // For example, the name "../x" canonicalises to the app root itself, which does not
            // start with ".../download_share/", so the request is refused.
            if (!isInsideDir(dirFile, file)) {
                rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to  -1, "msg" to "invalid file name"))
                return
            }
            // A stale file with the same name is removed so the download writes a fresh copy.
            if (file.exists()) {
                file.delete()
            }
            FileDownloadHelper().downloadProjectFile(file, cloudUrl, object : CloudCallback {
                override fun onProgress(progress: String) {}

                override fun onSuccess(result: String) {
                    // The share sheet is started before code 0 is sent, so the reply only confirms
                    // the download finished.
                    IntentUtil.shareFile(act, path)
                    rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to 0))
                }

                override fun onFailure(error: String, errCode: Int) {
                    rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to  -1, "msg" to error))
                }
            })

        } catch (t: Throwable) {
            // Errors here are logged and reported to the caller as a failure response.
            t.printStackTrace()
            // Some throwables have no message, so their toString is sent instead.
            rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to  -1, "msg" to (t.message ?: t.toString())))
        }
    }

    override fun downloadAndOpenFile(rpcRequest: RpcRequest, params: JsonArray) {
        try {
            val cloudUrl = params[0].asString
            var fileName = params[1].asString
            val dirFile = File(FileUtil.getAppRootPth(act), "download")
            if (TextUtils.isEmpty(fileName)) {
                // With a detected type such as "pdf" the name becomes a random UUID plus ".pdf".
                // With no type, the name is derived from the URL.
                val fileType = FileTypeUtil.getFileType(cloudUrl)
                if (TextUtils.isEmpty(fileType)) {
                    fileName = cloudUrl.getFileNameFromPath()
                } else {
                    fileName = "${UUID.randomUUID()}.${fileType}"
                }
            }

            FileUtil.createDirs(dirFile.absolutePath)
            val path = dirFile.absolutePath + File.separator + fileName
            val file = File(path)
            if (!isInsideDir(dirFile, file)) {
                rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to  -1, "msg" to "invalid file name"))
                return
            }
            if (file.exists()) {
                file.delete()
            }
            FileDownloadHelper().downloadProjectFile(file, cloudUrl, object : CloudCallback {
                override fun onProgress(progress: String) {}

                override fun onSuccess(result: String) {
                    // The downloaded file is handed to a new NewMainActivity through the "path"
                    // extra.
                    val intent = Intent(act, NewMainActivity::class.java)
                    intent.putExtra("path", path)
                    act.startActivity(intent)
                    rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to 0))
                }

                override fun onFailure(error: String, errCode: Int) {
                    rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to  -1, "msg" to error))
                }
            })

        } catch (t: Throwable) {
            t.printStackTrace()
            rpcSend.sendResponse(rpcRequest, mutableMapOf("code" to  -1, "msg" to (t.message ?: t.toString())))
        }
    }

    override fun onLanguageUpdated(language: String) {
        // The editor is reshown only when both flags are set. Posting to the decor view delays it
        // until the current UI work has run.
        if (NewMainActivity.isMultiWebView && NewMainActivity.launched) {
            act.window.decorView.post {
                EditorPageHelper.showEditorActivity(act, 3)
            }
        }
    }

    override fun handlerIntent(rpcRequest: RpcRequest) {
        commonIntentInvokeHelper.handlerIntent(rpcRequest)
    }

    override fun showImagePicker(activity: FragmentActivity, listener: ImagePickerListenerProxy) {
        // Does nothing when no image picker provider has been set.
        XCSContext.imagePickerProvider?.showImagePicker(activity, listener)
    }

    override fun shareFile(filePath: String) {
        IntentUtil.shareFile(act, filePath)
    }

    override fun openWebView(url: String, showHeader: Boolean) {
        // The safe cast makes this a no-op when the host is not a NewMainActivity.
        val newMainActivity: NewMainActivity? = act as? NewMainActivity
        newMainActivity?.openWebInApp(url, showHeader = showHeader)
    }

    override fun closeWebView() {
        val newMainActivity: NewMainActivity? = act as? NewMainActivity
        // Fragment removal is moved onto the UI thread, unlike openWebView, which calls the
        // activity on the current thread.
        act.runOnUiThread { newMainActivity?.finishWebFragment() }
    }

    override fun evaluateJavascript(script: String, isReverse: Boolean, callback: (String) -> Unit) {
        val newMainActivity: NewMainActivity? = act as? NewMainActivity
        // isReverse targets the fragment's web view instead of the main one. If the chosen view is
        // null, the callback is never invoked.
        newMainActivity?.let {
            (if (isReverse) it.getFragmentWebView() else it.getWebView())?.evaluateJavascript(script) { result ->
                callback(result!!)
            }
        }
    }

    override fun takePictureForEdit(rpcRequest: RpcRequest) {
        // takePictureForEdit and cropImage share one request code. cropImage also passes an
        // existing image path.
        CameraEntryActivity.start(act, NewMainActivity.REQUEST_CAMERA_EDIT_CODE)
    }

    override fun cropImage(rpcRequest: RpcRequest, imagePath: String) {
        CameraEntryActivity.start(act, NewMainActivity.REQUEST_CAMERA_EDIT_CODE, imagePath)
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparison. Appending the separator
     * stops a sibling such as "download_share2" from matching, and the folder itself does not
     * count as inside.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val basePath = dir.canonicalPath
        val targetPath = file.canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }
}
