/*
 * Defines the Room row for a project, keyed by fileId; fileName, updateDate and extId can change
 * after creation.
 */
package com.cyvizo.xcs.database.dao

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Room cannot store Date fields directly, so the database needs a TypeConverter for updateDate and
 * createDate.
 */
@Entity(tableName = "project")
data class ProjectInfo(
    @PrimaryKey val fileId: Long,
    var fileName: String,
    var updateDate: Date,
    val createDate: Date,
    val sourceType: Int,
    // 扩展项目的id
    var extId: String?,
)
