package com.cyvizo.xcs.database.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 订单任务信息实体类
 */
@Entity(tableName = "t_process_record")
data class ProcessRecordInfo(
    // ID
    @PrimaryKey(autoGenerate = true) val id: Long,
    // 门店ID
    val storeId: String,
    // 订单ID
    val orderId: String,
    // 工序类型
    val processType: String,
    // 订单类型
    val orderType: String,
    // 其他拓展字段
    val extra: String?,
    // 是否已上传
    val isUploaded: Boolean,

    // 创建时间
    val createTime: Long,
    // 更新时间
    val updateTime: Long,
)
