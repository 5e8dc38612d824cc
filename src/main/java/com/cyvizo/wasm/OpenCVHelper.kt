/*
 * Finds a detection model copied out of the app's assets and passes its absolute path, along with
 * the caller's image paths and parameters, to the native library for calibration, material
 * recognition, or combined correction and recognition. Each of these entry points first calls
 * getOnnxModelDir, which copies the "onnxModel" asset folder into internal storage. It then checks
 * that the model file exists before creating a new NativeLib. If the folder or file is missing,
 * the call returns an empty string, a default result, or null and never reaches native code.
 * getAssetFilePath also copies the "task" asset folder into external app storage.
 */
package com.cyvizo.wasm

import android.content.Context
import android.util.Log

import com.cyvizo.wasm.models.CorrectAndRecognitionResult
import com.cyvizo.wasm.models.ImageCorrectParameter
import com.cyvizo.wasm.models.MaterialRecognitionResult

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object OpenCVHelper {
    fun calibration(context: Context, imgPath: String, intrinsicPath: String): String {
        // A null directory means assets.list found nothing for the model folder, and the empty
        // string tells the caller that no calibration ran.
        val onnxModelDir = getOnnxModelDir(context) ?: return ""

        val onnxModelFile = File(onnxModelDir, "circleDetectModelForMulti.mnn")
        if (!onnxModelFile.exists()) {
            Log.e("OpenCVLib", "calibration -> onnxModelPath's path ${onnxModelFile.absolutePath} is not exist")
            return ""
        }
        val onnxModelPath = onnxModelFile.absolutePath

        return NativeLib().calibration(imgPath = imgPath, onnxModelPath = onnxModelPath,
            intrinsicPath = intrinsicPath)

    }

    fun callRecognition(context: Context, imgPath: String): MaterialRecognitionResult {
        // This default is returned unchanged whenever the model folder or file is missing, so the
        // native recognizer runs only when the model path resolves.
        val materialRecognitionResult = MaterialRecognitionResult(0, 0, "", -1)

        val onnxModelDir = getOnnxModelDir(context) ?: return materialRecognitionResult

        val onnxModelFile = File(onnxModelDir, "circleDetectModelForMulti.mnn")
        if (!onnxModelFile.exists()) {
            return materialRecognitionResult
        }
        val onnxModelPath = onnxModelFile.absolutePath

        return NativeLib().callRecognition(imgPath = imgPath, onnxModelPath = onnxModelPath)
    }

    /**
     * 将 assets 中的 task 目录拷贝到外部文件目录中
     * @param context 上下文
     */
    fun copyCorrectResource(context: Context) {
        val externalFilesDir = context.getExternalFilesDir(null)
        // The returned folder path is ignored here, because only the copying side effect matters.
        getAssetFilePath(
            context,
            "task",
            externalFilesDir?.absolutePath
        )
    }

    private fun getOnnxModelDir(context: Context): String? {
        // 将模型从 assets 复制到应用内部 files 目录
        return getAssetFilePath(
            context,
            "onnxModel",
            context.filesDir.absolutePath
        )
    }

    /**
     * Locks on the OpenCVHelper object, so only one correctAndRecognition call runs at a time,
     * while calibration and callRecognition are not locked.
     */
    @Synchronized
    fun correctAndRecognition(
        context: Context,
        imgPath: String,
        formatW: Int,
        formatH: Int,
        points: Array<FloatArray>,
        correctImagePath: String,
        fullImagePath: String,
        type: Int,
        isNeedRecognizeMaterial: Boolean,
        intrinsicPath: String,
        materialsHeight: Double,
    ): CorrectAndRecognitionResult? {

        val onnxModelDir = getOnnxModelDir(context) ?: return null

        val onnxModelFile = File(onnxModelDir, "circleDetectModelForMulti.mnn")
        if (!onnxModelFile.exists()) {
            Log.e("OpenCVLib", "correctAndRecognition -> onnxModelPath's path ${onnxModelFile.absolutePath} is not exist")
            return null
        }
        val onnxModelPath = onnxModelFile.absolutePath

        val nativeLib = NativeLib()
        // The points are flattened with "=" inside a point and "," between points, so
        // [[1.0,2.0],[3.0,4.0]] logs as "1.0=2.0,3.0=4.0".
        Log.e(
            "OpenCVLib",
            "correctAndRecognition params : imgPath -> $imgPath formatW -> $formatW " +
                    "formatH -> $formatH points -> ${
                        points.joinToString(",") {
                            it.joinToString("=")
                        }
                    } " +
                    "correctImagePath -> $correctImagePath fullImagePath -> $fullImagePath " +
                    "type -> $type isNeedRecognizeMaterial -> $isNeedRecognizeMaterial " +
                    "intrinsicPath -> $intrinsicPath materialsHeight -> $materialsHeight"
        )
        // The arguments are positional, so their order must match the ImageCorrectParameter
        // constructor exactly.
        val correctAndRecognitionResult = nativeLib.correctAndRecognition(
            parameter = ImageCorrectParameter(
                imgPath, onnxModelPath, points,
                formatW, formatH, type, isNeedRecognizeMaterial, "", intrinsicPath, materialsHeight
            ),
            correctImagePath = correctImagePath,
            fullImagePath = fullImagePath,
        )

        Log.d("OpenCVLib", "correct result: $correctAndRecognitionResult")

        return correctAndRecognitionResult
    }

    /**
     * Returns the destination folder's absolute path even when some copies failed, and returns
     * null only when the asset folder cannot be listed.
     */
    fun getAssetFilePath(
        context: Context,
        assetFolderName: String,
        toPath: String? // 目标路径可以是公有或私有路径
    ): String? {
        val assetManager = context.assets

        // 获取文件夹中的文件列表
        val files = assetManager.list(assetFolderName) ?: return null

        // 目标文件夹
        val destinationFolder = File(toPath, assetFolderName)
        if (!destinationFolder.exists()) {
            destinationFolder.mkdirs()
        }

        // 遍历文件并拷贝
        for (fileName in files) {
            val outputFile = File(destinationFolder, fileName)

            // 如果文件已存在则跳过拷贝
            if (outputFile.exists()) {
                // Existing files are never overwritten, so an asset that changes but keeps its
                // name is not copied again.
                Log.d("FileUtils", "File already exists: $fileName")
                continue
            }

            try {
                // Both streams are closed by use, even when the copy throws.
                assetManager.open("$assetFolderName/$fileName").use { inputStream ->
                    FileOutputStream(outputFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            } catch (e: IOException) {
                Log.e("FileUtils", "Failed to copy asset file: $fileName", e)
                // Deleting the partial file matters because later calls skip any file that exists,
                // so a truncated copy would otherwise never be replaced.
                outputFile.delete()
            }
        }

        // 返回文件夹的绝对路径
        return destinationFolder.absolutePath
    }
}
