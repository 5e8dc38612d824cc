package com.cyvizo.xcs.util

import com.google.zxing.BarcodeFormat

/**
 * Barcode formats handed to the ZXing reader.
 */
object DecodeFormatManager {
    @JvmField
    val QR_CODE_FORMATS: List<BarcodeFormat> = listOf(BarcodeFormat.QR_CODE)
}
