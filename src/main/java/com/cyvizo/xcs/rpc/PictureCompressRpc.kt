/*
 * Handles picture requests that either delete an image or shrink it to a bounded size, and answers
 * each one through rpcSend. handle dispatches on the method name. "imageDel" maps the URL to a
 * local Uri and deletes it through the content resolver. "imageOptimize" reads only the image
 * bounds, picks a limit for the longest side, copies the source into the image cache folder,
 * resizes it with NativeLib and corrects its rotation, then replies with the new size and a
 * service path. Any other method goes to extMethod, or raises NoMatchMethodException when none is
 * given.
 */
package com.cyvizo.xcs.rpc

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.wasm.NativeLib
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.data.CompressPicData
import com.cyvizo.xcs.data.PicData
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.PhotoUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * extMethod receives every request whose method is not handled here; when it is null, such
 * requests throw instead.
 */
class PictureCompressRpc(
    private val act: FragmentActivity,
    private val rpcSend: IRpcSend,
    private val extMethod: ((rpcRequest: RpcRequest)->Unit)? = null
) : IRpc {
    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "imageDel" -> {
                // Params arrive as a JSON array whose first element is the picture URL.
                val paramData = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val picUrl = paramData.get(0).asString
                val picPath = FilePathHelper.requestHttpPathToLocalPath(picUrl)
                val pictureUri = Uri.parse(picPath)
                act.contentResolver.delete(pictureUri, null, null)
                // Replies true without checking how many rows the delete removed.
                rpcSend.sendResponse(rpcRequest, true)
            }
            "imageOptimize" -> {
                val paramData = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val picUrl = paramData.get(0).asString
                // The second element is a size limit; any positive value replaces the computed
                // longest-side limit below.
                val quality = paramData.get(1).asInt

                val picPath = FilePathHelper.requestHttpPathToLocalPath(picUrl)
                // A realPicPath starting with "/" is read as a plain file; anything else is opened
                // through the content resolver via picUri.
                val realPicPath = FilePathHelper.requestPathToLocalPath(picPath)
                var picUri = Uri.parse(realPicPath)

                // Only the bounds are decoded here, so no pixel memory is allocated. When decoding
                // fails the sizes are not positive and the original URL is returned below.
                val picOption = getPicSrcOption(picUri, realPicPath)

                val srcMax = Math.max(picOption.outHeight, picOption.outWidth)

                XCSLog.d("TAG", "isMain:" + (Looper.myLooper() == Looper.getMainLooper()))

                // Limit example: a longest side of 2000 gives 1500, 4000 gives 2000 and 8000 gives
                // 3000. A longest side of 1500 or less keeps the default of 1500.
                var scaleMax = bitmapMaxSize
                if (srcMax in 1501..3000) {
                    scaleMax = 1500
                } else if (srcMax in  3001..6000) {
                    scaleMax = srcMax / 2
                } else if (srcMax > 6000) {
                    scaleMax = 3000
                }

                if (quality > 0) {
                    scaleMax = quality
                }

                // If the picture already fits, the original URL and size are returned without
                // copying anything.
                if (picOption.outWidth <= scaleMax && picOption.outHeight <= scaleMax) {
                    rpcSend.sendResponse(rpcRequest, wrapPicInfo(picOption.outWidth, picOption.outHeight, picUrl))
                    return
                }

                // Example: 4000x3000 gives ratio 1.333 with limit 2000, so scaleW is 2000 and
                // scaleH is 1500. A 3000x4000 portrait gives ratio 0.75, so scaleW is 1500 and
                // scaleH is 2000.
                val ratio: Double = picOption.outWidth / picOption.outHeight.toDouble()

                var scaleW = scaleMax
                var scaleH = scaleMax

                if (ratio >= 1) {
                    scaleH = (scaleMax / ratio).toInt()
                } else {
                    scaleW = (scaleMax * ratio).toInt()
                }

                // A new stream is needed because the bounds read already consumed and closed its
                // own stream.
                val inputStream = if (realPicPath.startsWith("/")) {
                    FileInputStream(realPicPath)
                } else {
                    act.contentResolver.openInputStream(picUri)
                }

                // 压缩
                val targetFileName = PhotoUtil.extSuffix(realPicPath, act)
                val targetFile = PhotoUtil.getImageCacheFile(act, targetFileName)

                // 清空缓存文件夹
                targetFile.parentFile?.listFiles()?.forEach {
                    it.delete()
                }
                val mTargetFile = PhotoUtil.getImageCacheFile(act, targetFileName)

                inputStream.use { _ ->
                    if (!mTargetFile.exists()) {
                        mTargetFile.createNewFile()
                    }
                    FileOutputStream(mTargetFile).use { output ->
                        inputStream?.copyTo(output)
                    }
                }
                inputStream?.close()

                // Orientation is read from the original source, not from the cached copy.
                val degree = PhotoUtil.getBitmapDegree(act, picUri, realPicPath)
                var path = mTargetFile.absolutePath
                if (path.contains(".heif")) {
                    throw Exception("Not Support Picture")
                }
                val lib = NativeLib()

                // Receives the cached copy, the output path, the computed width and height, and
                // the orientation degree.
                lib.resize(mTargetFile.path, targetFile.path, scaleW, scaleH, degree)

                var resizePath = targetFile.path
                if (degree != 0) {
                    // For a rotated image, the path returned by correctImage is the one reported
                    // back.
                    resizePath = PhotoUtil.correctImage(act, degree, targetFile.path)
                }

                // For a quarter turn, width and height are swapped so the reply matches the
                // displayed orientation.
                if (degree == 90 || degree == 270) {
                    val temp = scaleW
                    scaleW = scaleH
                    scaleH = temp
                }
                rpcSend.sendResponse(rpcRequest, wrapPicInfo(scaleW, scaleH, FilePathHelper.localPathToServicePath(resizePath)))
            }
            else -> {
                if (extMethod != null) {
                    extMethod.invoke(rpcRequest)
                } else {
                    throw NoMatchMethodException(rpcRequest.service, rpcRequest.method)
                }
            }
        }
    }

    /**
     * Returns width, height and rotation degree, reading orientation and bounds from the same
     * stream.
     */
    fun getBitmapInfo(inputStream: InputStream): Triple<Int, Int, Int> {
        val degree = PhotoUtil.getBitmapDegree(inputStream)
        val picOption = getPicSrcOption(inputStream)

        return Triple(picOption.outWidth, picOption.outHeight, degree)
    }

    /**
     * Creates the "compress" folder under the app's external files directory if it is missing,
     * then returns its path.
     */
    fun getSdCardDirectory(context: Context):String{
        val file=File(context.getExternalFilesDir(""),"compress")
        if(!file.exists()) file.mkdirs()
        return file.path
    }

    private fun getImageCacheDir(context: Context): File? {
        return getImageCacheDir(context, "image_cache")
    }

    /**
     * Returns null when there is no external cache directory or the folder cannot be created. The
     * exists check is needed because mkdirs also returns false when the folder is already there.
     */
    private fun getImageCacheDir(context: Context, dirName: String): File? {
        val cacheDir = context.externalCacheDir
        cacheDir?.let {
            val cacheDirFile = File(it, dirName)
            val isSuccess = cacheDirFile.mkdirs()
            if (!isSuccess && (!cacheDirFile.exists() || !cacheDirFile.isDirectory)) {
                return null
            }
            return cacheDirFile
        }

        return null
    }

    private fun wrapPicInfo(w: Int, h: Int, path: String): Any {
        return CompressPicData(PicData(w, h), path)
    }

    private fun getPicSrcOption(picUri: Uri, realPicPath: String): BitmapFactory.Options {
        val inputStream = if (realPicPath.startsWith("/")) {
            FileInputStream(realPicPath)
        } else {
            act.contentResolver.openInputStream(picUri)
        }

        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        inputStream.use { BitmapFactory.decodeStream(it, null, opts) }
        return opts
    }

    /**
     * The caller owns the stream; it is not closed here.
     */
    private fun getPicSrcOption(inputStream: InputStream): BitmapFactory.Options {
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeStream(inputStream, null, opts)
        return opts
    }

    companion object {
        /**
         * Default longest-side limit used when the source is 1500 or smaller.
         */
        val bitmapMaxSize = 1500
    }
}
