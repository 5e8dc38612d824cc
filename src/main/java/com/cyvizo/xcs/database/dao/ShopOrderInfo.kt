package com.cyvizo.xcs.database.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 订单Dao
 * @param id 主键ID
 * @param orderId 服务器订单ID
 * @param orderStatus 本地订单状态
 * @param isUploaded 是否上传 0：未上传 1：已上传
 * @param orderJsonData 订单原始Json数据
 * @param createTime 创建时间
 * @param updateTime 更新时间
 */
@Entity(
    tableName = "t_shop_order"
)
/**
 * Rows are keyed by the autoincrement id (MIGRATION_4_5's table); a null id lets SQLite pick it.
 */
data class ShopOrderInfo(
    @PrimaryKey(autoGenerate = true) val id: Long?,
    val storeId: String,
    val orderId: String,
    val orderStatus: Int,
    val isUploaded: Boolean,
    val orderJsonData: String,
    val createTime: Long,
    val updateTime: Long,
    val isArchived: Boolean,
)
