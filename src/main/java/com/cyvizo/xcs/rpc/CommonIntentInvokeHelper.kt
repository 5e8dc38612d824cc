/*
 * Handles a download RPC by writing a file under the app's download directory, then either sharing
 * it or opening it in NewMainActivity. handlerIntent reads an action and a JSON string from the
 * params array. downloadFromJson decodes the JSON's base64 data into a file and passes that file
 * to the action's callback. Failures in either step are swallowed, and no response is sent from
 * this class.
 */
package com.cyvizo.xcs.rpc

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.cyvizo.xcs.NewMainActivity
import com.cyvizo.xcs.util.FileTypeUtil
import com.cyvizo.xcs.util.IntentUtil
import com.cyvizo.xcs.util.convertPdfToPng
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import com.cyvizo.xlink.core.util.FileUtil
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.Base64

class CommonIntentInvokeHelper(
    val act: AppCompatActivity,
    rpcSend: IRpcSend,
    // 其它方案处理方法
    extMethod: ((RpcRequest) -> Unit)?
) {


    fun handlerIntent(rpcRequest: RpcRequest) {
        val array =
            InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
        try {

            // 下载
            val action = array[0].asString
            val dataJson = array[1].asString
            // Any other action is ignored.
            if (action == "downloadToSysShare") {// 下载并分享
                downloadFromJson(dataJson) {
                    IntentUtil.shareFile(act, it.absolutePath)
                }
            } else if (action == "downloadToOpen") {
                downloadFromJson(dataJson) {
                    val intent = Intent(act, NewMainActivity::class.java)
                    // For a PDF, the first path returned by convertPdfToPng, with images written
                    // next to the file, is opened instead; if it returns none, the path extra is
                    // null.
                    val openPath = if (FileTypeUtil.getFileType(it.absolutePath) == "pdf") {
                        convertPdfToPng(it, it.parentFile!!).firstOrNull()
                    } else {
                        it.absolutePath
                    }
                    intent.putExtra("path", openPath)
                    act.startActivity(intent)
                }
                return
            }

        } catch (ignored: Throwable) {

        }

    }


    private fun downloadFromJson(json: String, finishDownload: ((File) -> Unit)? = null) {

        val jsonObject = JSONObject(json)
        // Expects an object with base64 "data" and an optional "fileName"; without "data" nothing
        // happens.
        if (jsonObject.has("data")) {
            var b64 = jsonObject.getString("data")
            val name = if (jsonObject.has("fileName")) {
                jsonObject.getString("fileName")
            } else {
                ""
            }
            // A data URL such as "data:image/png;base64,AAAA" keeps only the part after the first
            // comma; other data URL types are decoded as they are.
            if (b64.startsWith("data:image")) {
                b64 = b64.substring(b64.indexOf(",") + 1)
            }

            try {
                val decodedBytes = Base64.getDecoder().decode(b64)
                val downloadDir = File(FileUtil.getAppRootPth(act), "download")
                FileUtil.createDirs(downloadDir.absolutePath)
                val filePath = downloadDir.absolutePath + File.separator + name
                val file = File(filePath)
                // Compares canonical paths, so a fileName like "../x" that resolves outside the
                // download directory is dropped without writing. An empty fileName resolves to the
                // directory itself and is dropped too.
                if (!file.canonicalPath.startsWith(downloadDir.canonicalPath + File.separator)) {
                    return
                }
                // Replaces an existing file of the same name.
                if (file.exists()) {
                    file.delete()
                }
                FileOutputStream(filePath).use { stream ->
                    stream.write(decodedBytes)
                }
                if (finishDownload != null) {
                    // Called only after the bytes are written and the stream is closed.
                    finishDownload(file)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
