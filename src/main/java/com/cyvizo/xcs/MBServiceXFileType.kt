/*
 * Provides the "xfile" service, which answers file-picking requests and also receives activity
 * results. Each getService call builds a FileHelperRpcExtend from the activity and the inherited
 * rpcSend, and returns that helper's RPC. When a picker, camera, copy or multi-select activity
 * returns, onActivityResult routes on the request code. It then answers the helper's pending
 * picRequest with a service path, a list of paths, null or an empty list. The fileHelperRpcExtend
 * field is assigned only while a service object initializes, so reading it before getService has
 * run throws, and every later getService call replaces it.
 */
package com.cyvizo.xcs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.rpc.FileHelperRpcExtend
import com.cyvizo.xcs.util.FileUriUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.util.FileUtil

class MBServiceXFileType(val activity: FragmentActivity) : MBServiceType {
    override val name = "xfile"

    /**
     * Shared between the service object and its onActivityResult through the enclosing class;
     * assigned inside the iRpc initializer below.
     */
    lateinit var fileHelperRpcExtend: FileHelperRpcExtend

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name), IActivityResult {

            /**
             * Runs during construction of the anonymous service, after MBServiceXCS has set up
             * rpcSend, so the helper and the RPC it returns are bound to this service's sender.
             */
            private val iRpc: IRpc = run {
                fileHelperRpcExtend = FileHelperRpcExtend(activity, rpcSend)
                fileHelperRpcExtend.getRpc()
            }

            override fun getIRpc() = iRpc

            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                // Each branch replies through fileHelperRpcExtend.picRequest, so nothing is sent
                // when no request is pending.
                when (requestCode) {
                    // Results that carry a single file uri in data.data
                    NewMainActivity.REQUEST_PICTURE_CODE, NewMainActivity.REQUEST_FILE_CODE, NewMainActivity.REQUEST_SYSTEM_FILE_CODE -> {
                        if (resultCode == Activity.RESULT_OK) {
                            if (data?.data != null) {
                                // The reply is the service path of the uri string, followed by
                                // virtualPicturePath, followed by the type taken from the file's
                                // real name.
                                val fileType = getUriFileType(data.data!!)
                                fileHelperRpcExtend.picRequest?.let {
                                    rpcSend.sendResponse(
                                        it,
                                        "${FilePathHelper.localPathToServicePath(data.data?.toString() ?: "")}${FilePathHelper.virtualPicturePath}$fileType"
                                    )
                                }
                            } else {
                                // A successful result with no uri is answered with null, the same
                                // as a cancelled pick.
                                fileHelperRpcExtend.picRequest?.let { rpcSend.sendResponse(it, null) }
                            }
                        } else {
                            fileHelperRpcExtend.picRequest?.let { rpcSend.sendResponse(it, null) }
                        }
                    }

                    // Camera result: the picture is stored at cameraUri
                    NewMainActivity.REQUEST_CAMERA_CODE -> {
                        if (resultCode == Activity.RESULT_OK) {
                            // With no camera uri recorded, the method returns before replying, so
                            // the pending picRequest gets no answer here.
                            if (fileHelperRpcExtend.cameraUri == null) return
                            val fileType = getUriFileType(fileHelperRpcExtend.cameraUri!!)
                            fileHelperRpcExtend.picRequest?.let {
                                rpcSend.sendResponse(it, "${FilePathHelper.localPathToServicePath("${fileHelperRpcExtend.cameraUri}")}${FilePathHelper.virtualPicturePath}$fileType")
                            }
                        } else {
                            fileHelperRpcExtend.picRequest?.let { rpcSend.sendResponse(it, null) }
                        }
                    }
                    NewMainActivity.REQUEST_COPY_FILE_CODE -> {
                        // This branch ignores resultCode; only the presence of a uri decides
                        // between the copied location and null.
                        if (data?.data != null) {
                            val location = fileHelperRpcExtend.copySystemFileProject(data.data)
                            fileHelperRpcExtend.picRequest?.let { rpcSend.sendResponse(it, location) }
                        }else{
                            fileHelperRpcExtend.picRequest?.let { rpcSend.sendResponse(it, null) }
                        }
                    }
                    // Multiple selection: uris come from clipData, or data.data for a single item
                    NewMainActivity.REQUEST_SELECT_PHOTO_FROM_SYSTEM->{
                        if (resultCode == Activity.RESULT_OK) {
                            val dataLists = arrayListOf<Uri>()
                            val clipData = data?.clipData
                            // A multi-item clipData takes precedence; data.data is used only when
                            // no clipData came back.
                            if (data != null && clipData != null) {
                                val count = clipData.itemCount
                                for (i in 0 until count) {
                                    // An item without a uri makes the !! throw, which aborts the
                                    // whole reply.
                                    val itemUri = clipData.getItemAt(i).uri!!
                                    dataLists.add(itemUri)
                                }
                            } else if (data != null) {
                                data.data?.let { dataLists.add(it) }
                            }
                            // Paths keep the selection order and use the same layout as single
                            // picks.
                            val fileUris = dataLists.map {
                                val fileType = getUriFileType(it)
                                "${FilePathHelper.localPathToServicePath("$it")}${FilePathHelper.virtualPicturePath}$fileType"
                            }
                            fileHelperRpcExtend.picRequest?.let { rpcSend.sendResponse(it, fileUris) }
                        }else{
                            // A cancelled multi-select is answered with an empty list rather than
                            // null, unlike the single-file branches.
                            fileHelperRpcExtend.picRequest?.let { rpcSend.sendResponse(it, listOf<String>()) }
                        }
                    }
                    else -> {
                        // Other request codes belong to other services' pages (140, 150, 1000):
                        // the picker request is not theirs to answer.
                    }
                }
            }

            /**
             * Resolves the uri's real file name through the activity and derives the type from
             * that name rather than from the uri text.
             */
            private fun getUriFileType(data: Uri): String {

                val fileRealFinalName = FileUriUtil.getFileRealNameFromUri(activity, data)
                return FileUtil.getFileType(fileRealFinalName)
            }
        }
    }
}
