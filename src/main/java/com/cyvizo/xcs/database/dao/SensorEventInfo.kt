package com.cyvizo.xcs.database.dao

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 埋点事件（表 sensor_event，MIGRATION_1_2 建表）
 */
@Entity(tableName = "sensor_event")
data class SensorEventInfo(
    @PrimaryKey val id: String,
    val eventName: String,
    val jsonData: String,
)
