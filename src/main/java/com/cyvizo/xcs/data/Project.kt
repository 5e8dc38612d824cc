package com.cyvizo.xcs.data

/**
 * A saved .xcs project as the page lists it: web paths of the file and its shot image.
 */
data class Project(
    val path: String,
    val lastUpdateTime: Long,
    val fileName: String,
    val fileId: String,
    val shotPath: String,
    val fileSize: Long,
    val appendExt: String
)
