/*
 * Wraps ProcessDao with one call per method. Reads pass through unchanged, while each write turns
 * the DAO's result into a Boolean that is true only when the result is greater than zero. For
 * deletes and updates that result is a changed-row count, so false can also mean nothing matched.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.ProcessInfo
import com.cyvizo.xcs.database.data.ProcessDao

class ProcessRepository(
    private val processDao: ProcessDao
) {
    fun save(processInfo: ProcessInfo): Boolean {
        // The row id comes from the REPLACE insert and is positive when a row was written.
        return processDao.save(processInfo) > 0
    }

    fun getById(id: String): ProcessInfo? {
        return processDao.getById(id)
    }

    fun getAll(): List<ProcessInfo> {
        return processDao.getAll()
    }

    fun getByStatus(status: String): List<ProcessInfo> {
        return processDao.getByStatus(status)
    }

    fun getByDeviceName(deviceName: String): List<ProcessInfo> {
        return processDao.getByDeviceName(deviceName)
    }

    fun getBySnCode(snCode: String): List<ProcessInfo> {
        return processDao.getBySnCode(snCode)
    }

    fun getByOrderId(orderId: String): List<ProcessInfo> {
        return processDao.getByOrderId(orderId)
    }

    fun delete(id: String): Boolean {
        return processDao.delete(id) > 0
    }

    fun deleteAll(): Boolean {
        // An already empty table gives false, not an error.
        return processDao.deleteAll() > 0
    }

    fun deleteByOrderId(orderId: String): Boolean {
        return processDao.deleteByOrderId(orderId) > 0
    }

    fun updateStatus(id: String, status: String, updatedAt: Long): Boolean {
        return processDao.updateStatus(id, status, updatedAt) > 0
    }

    fun updateTime(id: String, timeUse: Double, totalTime: Double, updatedAt: Long): Boolean {
        return processDao.updateTime(id, timeUse, totalTime, updatedAt) > 0
    }

    fun minimizeTaskByOrderId(orderId: String, updatedAt: Long): Boolean {
        // Returns false when the order has no tasks.
        return processDao.minimizeTaskByOrderId(orderId, updatedAt) > 0
    }

    fun clearMinimizedStatus(id: String, updatedAt: Long): Boolean {
        return processDao.clearMinimizedStatus(id, updatedAt) > 0
    }

    /**
     * Returns true whenever the table has any row, even if none was minimized, because the DAO
     * updates every row.
     */
    fun clearAllMinimizedStatus(updatedAt: Long): Boolean {
        return processDao.clearAllMinimizedStatus(updatedAt) > 0
    }

    fun getMinimizedTask(): ProcessInfo? {
        return processDao.getMinimizedTask()
    }

    fun getMinimizedTaskByInstanceId(extInstanceId: String): ProcessInfo? {
        return processDao.getMinimizedTaskByInstanceId(extInstanceId)
    }
}
