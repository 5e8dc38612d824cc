package com.cyvizo.xcs.data

import java.util.Date

/**
 * A multi-canvas temp project as the page lists it.
 */
data class TempProject(
    val tempFileId: String,
    val fileId: String,
    val fileName: String,
    val extId: String?,
    val extInstanceId: String?,
    val updateDate: Date,
    val createDate: Date,
    val tmpFilePath: String,
    val shotImagePath: String,
    val powerInfo: String
)
