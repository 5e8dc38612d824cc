/*
 * Final stage of the two-step cloud download started by FileHelperRpcExtend.downloadProjectFile.
 * Once the .xcs arrives, a ProjectInfo row keyed by fileId is inserted and 1 is sent. Progress
 * strings are forwarded, any transfer failure sends -1, and a database error becomes sendError.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xcs.cloud.CloudCallback
import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xlink.core.RpcRequest

import java.util.Date

import kotlin.jvm.internal.Ref

class ProjectFileDownloadCallback(
    private val fileId: Long,
    private val fileName: Ref.ObjectRef<String>,
    private val extId: Ref.ObjectRef<String>,
    private val extend: FileHelperRpcExtend,
    private val rpcRequest: RpcRequest
) : CloudCallback {
    /**
     * fileName and extId are read only now, from their Refs; fileName must hold a value by this
     * point, as !! throws otherwise.
     */
    override fun onSuccess(result: String) {
        //download success,save to database
        val projectInfo = ProjectInfo(
            fileId,
            fileName.element!!,
            Date(), Date(), 0,
            extId.element,
        )
        try {
            extend.projectRepository.insert(projectInfo)
            extend.rpcInstructionSend.sendCallback(
                rpcRequest,
                1
            )
            println("cloud project download success")
        } catch (e: Exception) {
            extend.rpcInstructionSend.sendError(rpcRequest, 0, "保存数据库失败")
        }
    }
    override fun onProgress(progress: String) {
        println("cloud project download progress $progress")
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            progress
        )
    }
    override fun onFailure(error: String, code: Int) {
        println("cloud project download fail $error")
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            -1
        )
    }
}
