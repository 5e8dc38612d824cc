/*
 * Carries a numeric result, a corrected image path and an optional material recognition result.
 */
package com.cyvizo.wasm.models

data class CorrectAndRecognitionResult(
    val result: Int,
    val correctImagePath:String,
    val materialRecognitionResult: MaterialRecognitionResult?
)
