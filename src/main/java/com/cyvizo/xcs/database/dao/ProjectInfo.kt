package com.cyvizo.xcs.database.dao

import java.util.Date

/**
 * fileName, updateDate and extId are mutable, so equals and hashCode change with them.
 */
data class ProjectInfo(
    val fileId: Long,
    var fileName: String,
    var updateDate: Date,
    val createDate: Date,
    val sourceType: Int,
    // 扩展项目的id
    var extId: String?,
)
