package com.cyvizo.xcs.database.dao

/**
 * 工序信息实体类
 */
data class ProcessInfo(
    val id: String,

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
