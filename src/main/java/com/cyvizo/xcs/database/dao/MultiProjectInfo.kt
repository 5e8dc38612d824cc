package com.cyvizo.xcs.database.dao

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * 多画布临时项目（表 multi_project，MIGRATION_1_2 建表，MIGRATION_2_3 加 extraInfo）
 */
@Entity(tableName = "multi_project")
data class MultiProjectInfo(
    @PrimaryKey val tempFileId: Long,
    // 云端项目 id
    var fileId: Long,
    var fileName: String,
    var extId: String,
    var extInstanceId: String,
    val createDate: Date,
    var updateDate: Date,
    // MultiProjectInfoExtra 的 json
    var extraInfo: String?,
)
