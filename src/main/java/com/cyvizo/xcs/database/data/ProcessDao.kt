/*
 * Exposes Room queries over the t_process_task table, whose rows are keyed by a String id, to look
 * up, save, delete and retime tasks and to mark them minimized. Every update and delete returns
 * the number of rows it changed. Every update also writes the caller's updatedAt. Minimizing works
 * per order: minimizeTaskByOrderId flags each task of that order, and the getMinimized queries
 * then read one flagged row back.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyvizo.xcs.database.dao.ProcessInfo

@Dao
interface ProcessDao {

    @Query("SELECT * FROM t_process_task")
    fun getAll(): List<ProcessInfo>

    @Query("SELECT * FROM t_process_task WHERE id = :id")
    fun getById(id: String): ProcessInfo?

    @Query("SELECT * FROM t_process_task WHERE currentStatus = :status")
    fun getByStatus(status: String): List<ProcessInfo>

    @Query("SELECT * FROM t_process_task WHERE deviceName = :deviceName")
    fun getByDeviceName(deviceName: String): List<ProcessInfo>

    @Query("SELECT * FROM t_process_task WHERE snCode = :snCode")
    fun getBySnCode(snCode: String): List<ProcessInfo>

    @Query("SELECT * FROM t_process_task WHERE orderId = :orderId")
    fun getByOrderId(orderId: String): List<ProcessInfo>

    /**
     * REPLACE means a task saved with an id already in the table overwrites that row; the returned
     * Long is the SQLite row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(processInfo: ProcessInfo): Long

    @Query("DELETE FROM t_process_task WHERE id = :id")
    fun delete(id: String): Int

    @Query("DELETE FROM t_process_task")
    fun deleteAll(): Int

    @Query("DELETE FROM t_process_task WHERE orderId = :orderId")
    fun deleteByOrderId(orderId: String): Int

    @Query("UPDATE t_process_task SET currentStatus = :status, updatedAt = :updatedAt WHERE id = :id")
    fun updateStatus(id: String, status: String, updatedAt: Long): Int

    @Query("UPDATE t_process_task SET timeUse = :timeUse, totalTime = :totalTime, updatedAt = :updatedAt WHERE id = :id")
    fun updateTime(id: String, timeUse: Double, totalTime: Double, updatedAt: Long): Int

    @Query("UPDATE t_process_task SET isMinimized = 1, updatedAt = :updatedAt WHERE orderId = :orderId")
    fun minimizeTaskByOrderId(orderId: String, updatedAt: Long): Int

    @Query("UPDATE t_process_task SET isMinimized = 0, updatedAt = :updatedAt WHERE id = :id")
    fun clearMinimizedStatus(id: String, updatedAt: Long): Int

    /**
     * No WHERE clause: every row gets isMinimized 0 and a new updatedAt, including rows that were
     * never minimized.
     */
    @Query("UPDATE t_process_task SET isMinimized = 0, updatedAt = :updatedAt")
    fun clearAllMinimizedStatus(updatedAt: Long): Int

    /**
     * There is no ORDER BY, so when several rows are minimized, SQLite decides which one comes
     * back.
     */
    @Query("SELECT * FROM t_process_task WHERE isMinimized = 1 LIMIT 1")
    fun getMinimizedTask(): ProcessInfo?

    @Query("SELECT * FROM t_process_task WHERE isMinimized = 1 AND extInstanceId = :extInstanceId LIMIT 1")
    fun getMinimizedTaskByInstanceId(extInstanceId: String): ProcessInfo?
}
