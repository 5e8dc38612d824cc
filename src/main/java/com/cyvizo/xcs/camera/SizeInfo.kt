package com.cyvizo.xcs.camera

/**
 * Work area (width x height) and the minimum size given by the page for the photo correction.
 */
data class SizeInfo(val width: Int, val height: Int, val minWidth: Float, val minHeight: Float)
