/*
 * Room access to the project table: list all, insert-or-replace, look up by fileId, and update and
 * delete single ProjectInfo rows.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.ProjectInfo

@Dao
interface ProjectDao {

    @Query("SELECT * FROM project")
    fun getAll(): List<ProjectInfo>

    /**
     * Saving a project again under its fileId replaces the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(project: ProjectInfo): Long

    /**
     * Null when no project has this fileId.
     */
    @Query("SELECT * FROM project WHERE fileId = :fileId")
    fun getById(fileId: String): ProjectInfo?

    @Update
    fun updateProject(project: ProjectInfo): Int

    /**
     * Deletes by the row's primary key and returns 0 when the row is not stored.
     */
    @Delete
    fun delete(project: ProjectInfo): Int
}
