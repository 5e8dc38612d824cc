/*
 * Forwards each call unchanged to SensorEventDao: insert returns a row id, and update and
 * deleteAll return row counts.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.SensorEventInfo
import com.cyvizo.xcs.database.data.SensorEventDao

class SensorEventRepository(
    private val sensorEventDao: SensorEventDao
) {

    fun getAll(): List<SensorEventInfo> = sensorEventDao.getAll()

    fun insert(info: SensorEventInfo) = sensorEventDao.insert(info)

    fun update(info: SensorEventInfo) = sensorEventDao.update(info)

    fun deleteAll() = sensorEventDao.deleteAll()
}
