package com.cyvizo.xcs.data

/**
 * Pixel size of a picture.
 */
data class PicData(val w: Int, val h: Int)
