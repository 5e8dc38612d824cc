/*
 * Room access to the multi_project temp project rows, keyed by tempFileId: read all or one,
 * insert-or-replace, update, and delete one, by id, or all.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.MultiProjectInfo

@Dao
interface MultiProjectDao {

    @Query("SELECT * FROM multi_project")
    fun getAll(): List<MultiProjectInfo>

    /**
     * A row with the same tempFileId is replaced, and its row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(project: MultiProjectInfo): Long

    @Query("SELECT * FROM multi_project WHERE tempFileId = :tempFileId")
    fun getByTempFileId(tempFileId: String): MultiProjectInfo?

    @Delete
    fun delete(project: MultiProjectInfo): Int

    /**
     * Returns the rows deleted: 0 or 1, since tempFileId is the key.
     */
    @Query("DELETE FROM multi_project WHERE tempFileId = :tempFileId")
    fun deleteById(tempFileId: Long): Int

    @Query("DELETE FROM multi_project")
    fun deleteAll(): Int

    @Update
    fun update(project: MultiProjectInfo): Int
}
