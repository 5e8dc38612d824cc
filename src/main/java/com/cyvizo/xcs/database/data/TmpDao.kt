/*
 * Room access to the tmp draft table: read all, insert-or-replace, update, and clear.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.TmpInfo

@Dao
interface TmpDao {

    @Query("SELECT * FROM tmp")
    fun getAll(): List<TmpInfo>

    /**
     * id is autoGenerate, so an id of 0 gets a new row id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(info: TmpInfo): Long

    @Update
    fun update(info: TmpInfo): Int

    @Query("DELETE FROM tmp")
    fun deleteAll(): Int
}
