package com.cyvizo.xcs.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 材料（表 material，MIGRATION_3_4 建表）
 * @param isCustom 材料类别，如官方或自定义
 * @param materialModifyDate 最近使用时间
 * @param jsonData 材料原始 json
 */
@Entity(tableName = "material")
data class Material(
    @PrimaryKey val id: String,
    val isCustom: String?,
    val productId: String?,
    val materialModifyDate: Long?,
    val updatedAt: Long?,
    val createDate: Long?,
    val jsonData: String?,
)

/**
 * 只查 id 和更新时间
 */
data class MaterialIdInfo(
    val id: String,
    val updatedAt: Long?,
)
