/*
 * Chooses the aspect-ratio strategy once, at construction, from the display size. It then sets
 * that selector on the preview and image-analysis builders before QrCameraConfig builds them, and
 * leaves the camera selector to the base class.
 */
package com.cyvizo.xcs.camera.config

import android.content.Context
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import kotlin.math.max
import kotlin.math.min

/**
 * Asks only for the screen's aspect ratio (4:3 or 16:9, whichever is nearer) and lets the camera
 * pick the size.
 */
open class AspectRatioCameraConfig(context: Context) : QrCameraConfig() {

    private val resolutionSelector: ResolutionSelector

    init {
        val metrics = context.resources.displayMetrics
        // Long edge over short edge, so portrait and landscape give the same ratio; 2400x1080
        // gives 2.22, nearer 16/9 (off by 0.44) than 4/3 (off by 0.89). coerceAtLeast(1) keeps a
        // zero-size display from yielding infinity.
        val ratio = max(metrics.widthPixels, metrics.heightPixels).toFloat() /
                min(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
        val strategy = if (Math.abs(ratio - 16f / 9f) < Math.abs(ratio - 4f / 3f)) {
            AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
        } else {
            AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
        }
        resolutionSelector = ResolutionSelector.Builder().setAspectRatioStrategy(strategy).build()
    }

    override fun options(builder: Preview.Builder): Preview =
        super.options(builder.setResolutionSelector(resolutionSelector))

    override fun options(builder: ImageAnalysis.Builder): ImageAnalysis =
        super.options(builder.setResolutionSelector(resolutionSelector))
}
