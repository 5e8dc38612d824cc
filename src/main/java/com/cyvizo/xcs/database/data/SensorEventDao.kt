/*
 * Room access to sensor_event rows: read all, insert-or-replace by id, update, and clear the
 * table.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.SensorEventInfo

@Dao
interface SensorEventDao {

    @Query("SELECT * FROM sensor_event")
    fun getAll(): List<SensorEventInfo>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(info: SensorEventInfo): Long

    @Update
    fun update(info: SensorEventInfo): Int

    /**
     * Empties the whole table and returns how many rows were removed.
     */
    @Query("DELETE FROM sensor_event")
    fun deleteAll(): Int
}
