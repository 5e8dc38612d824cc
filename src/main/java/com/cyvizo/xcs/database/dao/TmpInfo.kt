package com.cyvizo.xcs.database.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 自动保存的草稿记录（只保存一条）
 * @param fileId 项目 id，新项目为 "-1"
 * @param exist 1：草稿文件存在
 */
@Entity(tableName = "tmp")
data class TmpInfo(
    @PrimaryKey(autoGenerate = true) val id: Int,
    var fileId: String,
    var fileName: String,
    var exist: Int,
)
