package com.cyvizo.xcs.camera

import android.graphics.Bitmap
import com.cyvizo.wasm.models.MaterialRecognitionResult
import com.cyvizo.xcs.data.model.MaterialModel

/**
 * Result of one correction run. D devices hand back the corrected bitmap; other devices leave the
 * corrected image on disk and may carry a material recognition result. The material fields are
 * filled in by the correction page.
 */
class CorrectResultInfo(
    val resultFlag: Boolean,
    val bitmapForDDevice: Bitmap?,
    val resultDataForOther: MaterialRecognitionResult? = null
) {
    val isRecognizeMaterialSuccess: Boolean
        get() = resultDataForOther != null && resultDataForOther.result == 0

    var materialFilterData: Pair<String, List<MaterialModel>>? = null

    val isRecognizeSuccessBefore: Boolean
        get() = materialFilterData != null

    var currentSelectIndex: Int = -1

    var currentSelectMaterialId: Int? = -1
}
