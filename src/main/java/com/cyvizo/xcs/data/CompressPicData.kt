package com.cyvizo.xcs.data

/**
 * A compressed picture: its size and where it is served from.
 */
data class CompressPicData(val picData: PicData, val path: String)
