package com.cyvizo.wasm.models

/**
 * NativeLib.callRecognition's answer; OpenCVHelper's (0, 0, "", -1) means nothing was recognised.
 */
data class MaterialRecognitionResult(
    val result: Int,
    val materialid: Int,
    val materialname: String,
    val confidence: Int
)
