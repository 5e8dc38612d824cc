/*
 * Room access to the material table: list inserts that overwrite rows with the same id, updates by
 * id, lookups by id or by productId in two orders, id and updatedAt pairs read into
 * MaterialIdInfo, and deletes.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.Material
import com.cyvizo.xcs.database.MaterialIdInfo

@Dao
interface MaterialDao {

    /**
     * A material whose id is already stored overwrites that row, and one row id comes back per
     * list item.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(materials: List<Material>): List<Long>

    /**
     * Rows are matched by id, and the count of changed rows is returned, so unknown ids add
     * nothing to it.
     */
    @Update
    fun update(materials: List<Material>): Int

    @Query("SELECT * FROM material WHERE id = :id")
    fun selectById(id: String): Material?

    @Query("SELECT id, updatedAt FROM material")
    fun selectAllId(): List<MaterialIdInfo>

    /**
     * This is an exact text match, so rows whose isCustom is null never match.
     */
    @Query("SELECT id, updatedAt FROM material WHERE isCustom = :isCustom")
    fun selectIdAndUpdateAt(isCustom: String): List<MaterialIdInfo>

    /**
     * Most recently used first (materialModifyDate is set by updateModifyDate).
     */
    @Query("SELECT * FROM material WHERE productId = :productId ORDER BY materialModifyDate DESC")
    fun selectByProductIdOrderByUse(productId: String): List<Material>

    /**
     * Oldest createDate first.
     */
    @Query("SELECT * FROM material WHERE productId = :productId ORDER BY createDate")
    fun selectByProductId(productId: String): List<Material>

    @Query("UPDATE material SET materialModifyDate = :time WHERE id = :id")
    fun updateModifyDate(id: String, time: Long): Int

    @Query("DELETE FROM material WHERE id = :id")
    fun deleteById(id: String): Int

    @Query("DELETE FROM material WHERE isCustom = :isCustom")
    fun deleteByCustom(isCustom: String): Int
}
