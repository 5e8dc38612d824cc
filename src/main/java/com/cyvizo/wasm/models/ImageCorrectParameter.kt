package com.cyvizo.wasm.models

/**
 * The inputs of NativeLib.correctAndRecognition, in the order OpenCVHelper passes them.
 */
class ImageCorrectParameter(
    val imgPath: String,
    val onnxModelPath: String,
    val points: Array<FloatArray>,
    val formatW: Int,
    val formatH: Int,
    val type: Int,
    val isNeedRecognizeMaterial: Boolean,
    val materialName: String,
    val intrinsicPath: String,
    val materialsHeight: Double
)
