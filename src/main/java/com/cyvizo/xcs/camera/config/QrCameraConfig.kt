package com.cyvizo.xcs.camera.config

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview

/**
 * How the QR scan page builds its camera use cases. Subclasses adjust each builder before it is
 * built.
 */
abstract class QrCameraConfig {

    open fun options(builder: CameraSelector.Builder): CameraSelector = builder.build()

    open fun options(builder: Preview.Builder): Preview = builder.build()

    open fun options(builder: ImageAnalysis.Builder): ImageAnalysis = builder.build()
}
