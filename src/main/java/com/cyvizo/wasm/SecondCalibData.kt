package com.cyvizo.wasm

import android.graphics.Bitmap

/**
 * NativeLib.applySecondCalib's answer: the corrected picture and the points found on it.
 */
class SecondCalibData(val bitmap: Bitmap, val point: String?)
