package com.cyvizo.xlink.core.rpc

import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

/**
 * Serves the fonts found in fontDirs (in that order) as urls under baseUrl; the other font
 * methods come in through extMethod.
 */
class LocalFontRpc(
    private val rpcSend: IRpcSend,
    private val fontDirs: Array<String>,
    private val baseUrl: String,
    private val extMethod: ((RpcRequest) -> (Unit))? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "getLocalFonts" -> {
                val fonts = fontDirs.flatMap { FileUtil.listFilePath(it) }.filter { path ->
                    fontExtensions.any { path.endsWith(it, true) }
                }.map { "$baseUrl${File.separator}$it" }
                rpcSend.sendResponse(rpcRequest, fonts)
            }

            else -> extMethod?.invoke(rpcRequest) ?: rpcSend.methodNotFound(rpcRequest)
        }
    }

    companion object {
        private val fontExtensions = listOf(".ttf", ".ttc", ".otf", ".otc")
    }
}
