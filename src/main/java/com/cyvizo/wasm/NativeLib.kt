package com.cyvizo.wasm

import android.graphics.Bitmap
import android.util.Log

import com.cyvizo.wasm.models.CorrectAndRecognitionResult
import com.cyvizo.wasm.models.ImageCorrectParameter
import com.cyvizo.wasm.models.MaterialRecognitionResult

/**
 * A wrapper class for native library functions
 */
class NativeLib {

    /**
     * A native method that is implemented by the 'wasm' native library,
     * which is packaged with this application.
     */
    external fun stringFromJNI(): String

    /**
     * Slices an image into the given number of pieces.
     * @param sliceNumber The number of slices to create
     * @param imagePath The path to the image file to be processed
     * @param outPutDir The directory where sliced images will be saved
     * @param fileName The name of the output file.
     */
    external fun sliceImage(
        sliceNumber: Int,
        imagePath: String,
        outPutDir: String,
        fileName: String
    ): Unit

    /**
     * Corrects an image based on the provided points and parameters.
     * @param bitmap The bitmap image to correct.
     * @param w The material width.
     * @param h The material height.
     * @param sceneW The width of the image in the device.
     * @param sceneH The height of the image in the device.
     * @param minWidth Corrected width based on camera parameters and mark points.
     * @param minHeight Corrected height based on camera parameters and mark points.
     * @return The corrected bitmap image.
     */
    external fun correctLocation(
        bitmap: Bitmap,
        w: Int,
        h: Int,
        sceneW: Int,
        sceneH: Int,
        minWidth: Float,
        minHeight: Float
    ): Bitmap

    /**
     * Resizes an image to a specified width and height and saves the result.
     * @param imgPath The path to the input image.
     * @param destPath The path where the resized image will be saved.
     * @param destWidth The new width of the image.
     * @param destHeight The new height of the image.
     * @param bitmapDegree The rotation angle to apply to the image.
     */
    external fun resize(
        imgPath: String,
        destPath: String,
        destWidth: Int,
        destHeight: Int,
        bitmapDegree: Int
    )

    /**
     * Performs second calibration on an image.
     * @param bitmap The input bitmap image.
     * @param width The original width of the image.
     * @param height The original height of the image.
     * @param point The point data for the calibration.
     * @return The second calibration data.
     */
    external fun applySecondCalib(
        bitmap: Bitmap,
        width: Int,
        height: Int,
        point: String
    ): SecondCalibData

    /**
     * Calculates processing data based on the specified mode.
     * @param mode The mode for processing data.
     * @param grayArray The input gray data.
     * @param width The width of the data.
     * @param height The height of the data.
     * @param threshold The threshold value used for processing.
     * @param destPath The output path.
     * @return The result of the processing.
     */
    external fun calDataWithMode(
        mode: String,
        grayArray: ByteArray?,
        width: Int,
        height: Int,
        threshold: Int,
        destPath: String
    ): Int

    /**
     * Generates points from G-code and saves them to a specified location.
     * @param gCodeFile The location of the G-code file.
     * @param pointsDir The location to save the generated points.
     */
    external fun genGcodeToPoints(
        gCodeFile: String,
        pointsDir: String
    ): Int

    /**
     * Calculates the processing time for a file.
     * @param path The location of the file.
     * @return The calculated processing time.
     */
    external fun calcuProcTimeFile(path: String): Double

    /**
     * Declares no return value, so this call itself gives the caller no success flag.
     */
    external fun parseXcs2CanvasData(
        xcsPath: String,
        canvasDataPath: String,
        outputDir: String
    )

    /**
     * The nullable array and its separate length both go unchanged to the native side. The Boolean
     * result is the only outcome this layer reports.
     */
    external fun bitmapToGray(
        data: ByteArray?,
        length: Int,
        destPath: String,
        alphaPath: String
    ): Boolean

    external fun bitmapResize(
        data: ByteArray?, src_width: Float, src_height: Float,
        dst_width: Float, dst_height: Float, destFilePath: String
    ): Int

    external fun bitmapGrayDataToImg(
        inputPath: String?,
        destWidth: Int,
        destHeight: Int,
        outputPath: String?,
        alphaPath: String
    )

    /**
     * Calls a recognition model with an image.
     * @param imgPath The path to the image.
     * @param onnxModelPath The path to the model.
     * @return The result of the model call.
     */
    external fun callRecognition(
        imgPath: String,
        onnxModelPath: String
    ): MaterialRecognitionResult

    /**
     * Calls calibration logic with the provided image and parameters.
     * @param imgPath The path to the image.
     * @param onnxModelPath The path to the model.
     * @param intrinsicPath The path of the intrinsic parameters.
     * @return A string containing the result of the calibration.
     */
    external fun calibration(
        imgPath: String,
        onnxModelPath: String,
        intrinsicPath: String
    ): String

    /**
     * Corrects an image and provides recognition results.
     * @param parameter An object containing image correction parameters.
     * @param correctImagePath Path to save the corrected image (optional).
     * @param fullImagePath Path to save the full image (optional).
     * @return A `CorrectAndRecognitionResult` containing processing statistics and recognition results.
     */

    external fun correctAndRecognition(
        parameter: ImageCorrectParameter,
        correctImagePath: String?,
        fullImagePath: String?
    ): CorrectAndRecognitionResult?


    /**
     * 校正并裁剪canvas_data.json中canvasElements的图片
     * @param configJsonFile 配置文件路径
     * @param previewOutputFile 校正后的完整图片保存路径（可选）
     * @param outputInfoJsonFile canvas elements信息输出文件路径（可选）
     * @return 是否成功
     */
    external fun cropCanvasElementsWithMaskFromJson(
        configJsonFile: String,
        previewOutputFile: String?,
        outputInfoJsonFile: String?
    ): Boolean

    /**
     * P1型标刻控制板矫正
     * @param bitmap 原始图像
     * @param jpoints 8点四边形(json字符串)
     * @param thick 激光束宽度
     * @param cx 激光束起始点位置
     * @param cy 激光第一列（行）对应的原始图像上的像素点的第一列（行）的位置
     * @return 矫正结果
     */
    external fun correctP1(
        bitmap: Bitmap, jpoints: String,
        thick: Float, cx: Float, cy: Float
    ): Bitmap

    /**
     * M1型标刻控制板矫正
     * @param bitmap 原始图像
     * @param jpoints 8点四边形(json字符串)
     * @param thick 矫正精度
     * @return 矫正结果
     */
    external fun correctM1(
        bitmap: Bitmap, jpoints: String,
        thick: Float
    ): Bitmap

    /**
     * 裁剪工具
     * @param configJsonFile 配置文件路径
     * @param outputInfoJsonFile 信息输出文件路径
     * @return 是否成功
     */
    external fun cropBitmapWithMaskFromJson(configJsonFile: String, outputInfoJsonFile: String): Boolean

    /**
     * Kotlin runs the companion's init when NativeLib is first initialized. The native library is
     * therefore loaded once, before any external method on an instance can run. Later
     * `NativeLib()` instances do not load it again.
     */
    companion object {
        const val TAG = "NativeLib"

        // 在类加载时显式加载库
        init {
            // Resolves to libwasm.so for the device ABI. If that library is absent, this throws
            // UnsatisfiedLinkError on first use of NativeLib.
            System.loadLibrary("wasm")
        }
    }

    /**
     * 支持多元素的版本，生成带mask的图片
     * 
     * @param configJsonFile JSON配置文件路径
     * @param previewOutputFile 预览图片输出路径，可为null
     * @param outputInfoJsonFile 元素信息输出JSON文件路径（可选）
     * @return 是否处理成功
     */
    fun cropCanvasElementsWithMask(
        configJsonFile: String,
        previewOutputFile: String? = null,
        outputInfoJsonFile: String? = null
    ): Boolean {
        // Only Exception is caught here. Errors such as UnsatisfiedLinkError still propagate, and
        // a crash inside native code cannot be caught at all.
        try {
            Log.i(TAG, "Starting canvas elements cropping from JSON")
            Log.i(TAG, "Config JSON file: $configJsonFile")
            // The optional outputs are logged only when present.
            if (previewOutputFile != null) {
                Log.i(TAG, "Preview output file: $previewOutputFile")
            }
            if (outputInfoJsonFile != null) {
                Log.i(TAG, "Output info JSON file: $outputInfoJsonFile")
            }
            
            // Null previewOutputFile or outputInfoJsonFile is passed straight through, leaving the
            // native side to treat that output as not requested.
            val result = cropCanvasElementsWithMaskFromJson(
                configJsonFile, previewOutputFile, outputInfoJsonFile
            )
            
            Log.i(TAG, "Canvas elements cropping result: $result")
            return result
        } catch (e: Exception) {
            Log.e(TAG, "Error in cropCanvasElementsWithMask", e)
            // A thrown exception is reported as false, the same value as a native failure. Callers
            // cannot tell the two apart.
            return false
        }
    }
}
