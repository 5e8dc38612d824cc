package com.cyvizo.xcs.database.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 工序信息实体类
 */
@Entity(tableName = "t_process_task")
data class ProcessInfo(
    @PrimaryKey val id: String,

    val currentStatus: String,

    val fileName: String,

    val deviceName: String,

    val totalTime: Double,

    val snCode: String,

    val cannotReconnect: Boolean,
    val finishTime: String?,

    val extInstanceId: String,

    val manualSet: Boolean,

    val processingMode: String,

    val processStartPoint: String,

    val projectId: Long,

    val hasLaserElement: Boolean,

    val taskType: String,

    val orderId: String?,

    val sideId: String?,

    val orderJsonData: String,

    val isMinimized: Boolean,

    val timeUse: Double,

    val countTime: Boolean,
    // 创建时间
    val createdAt: Long,
    // 更新时间
    val updatedAt: Long,
)
