/*
 * Turns the HTTP reply of a G-code upload into one callback for the uploadGcode request. A
 * transport error or a non-2xx status sends -1, and a success sends the body wrapped in a JSON
 * object under data.
 */
package com.cyvizo.xcs.rpc

import com.cyvizo.xlink.core.RpcRequest

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UploadCallback(private val extend: FileHelperRpcExtend, private val rpcRequest: RpcRequest) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        System.out.println("upload onFailure")
        e.printStackTrace()
        extend.rpcInstructionSend.sendCallback(
            rpcRequest,
            -1
        )
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            System.out.println("upload onResponse " + response.code)
            response.close()
            extend.rpcInstructionSend.sendCallback(
                rpcRequest,
                -1
            )
            return
        }
        System.out.println("upload success")
        try {
            // The body is inserted as raw text, so it must itself be JSON for the result to parse.
            // Example: body {"id":7} gives {"data":{"id":7}}, and a null body gives {"data":null}.
            val result = "{\"data\":" + response.body?.string() + "}"
            extend.rpcInstructionSend.sendCallback(
                rpcRequest,
                result
            )
        } catch (e: Exception) {
            extend.rpcInstructionSend.sendCallback(
                rpcRequest,
                -1
            )
            e.printStackTrace()
        }
    }
}
