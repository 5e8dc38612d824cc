package com.cyvizo.xcs.database.dao

import androidx.room.Entity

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
    tableName = "shop_order_info",
    primaryKeys = ["storeId", "orderId"]
)
/**
 * Rows are keyed by storeId plus orderId, not by id, so one orderId can exist once in each store.
 */
data class ShopOrderInfo(
    val id: Long,
    val storeId: String,
    val orderId: String,
    val orderStatus: Int,
    val isUploaded: Boolean,
    val orderJsonData: String,
    val createTime: Long,
    val updateTime: Long,
    val isArchived: Boolean,
)
