/*
 * Builds one ResolutionSelector at construction from the display shape and targetShortEdge, then
 * sets it on the preview and image-analysis builders before QrCameraConfig builds them.
 */
package com.cyvizo.xcs.camera.config

import android.content.Context
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import kotlin.math.max
import kotlin.math.min

/**
 * Asks for a target resolution whose short edge is the given size, in the screen's aspect ratio
 * (4:3 or 16:9, whichever is nearer), falling back to the closest size the camera has.
 */
open class ResolutionCameraConfig(context: Context, targetShortEdge: Int) : QrCameraConfig() {

    private val resolutionSelector: ResolutionSelector

    init {
        val metrics = context.resources.displayMetrics
        // Long edge over short edge, so orientation does not matter; coerceAtLeast(1) keeps the
        // ratio finite on a zero-size display.
        val ratio = max(metrics.widthPixels, metrics.heightPixels).toFloat() /
                min(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
        val useRatio16By9 = Math.abs(ratio - 16f / 9f) < Math.abs(ratio - 4f / 3f)
        // Integer math, truncated: 720 gives 1280 for 16:9 or 960 for 4:3, and 500 at 16:9 gives
        // 888.
        val longEdge = if (useRatio16By9) targetShortEdge * 16 / 9 else targetShortEdge * 4 / 3
        // Size takes width then height, so the target is given landscape, long edge first.
        resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(
                if (useRatio16By9) AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                else AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
            )
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(longEdge, targetShortEdge),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                )
            )
            .build()
    }

    override fun options(builder: Preview.Builder): Preview =
        super.options(builder.setResolutionSelector(resolutionSelector))

    override fun options(builder: ImageAnalysis.Builder): ImageAnalysis =
        super.options(builder.setResolutionSelector(resolutionSelector))
}
