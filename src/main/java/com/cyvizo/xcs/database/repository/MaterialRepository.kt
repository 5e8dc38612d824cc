package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.Material
import com.cyvizo.xcs.database.MaterialIdInfo
import com.cyvizo.xcs.database.data.MaterialDao

/**
 * Material ids are stored as text; the page sends them as numbers.
 */
class MaterialRepository(
    private val materialDao: MaterialDao
) {

    fun insert(materials: List<Material>) = materialDao.insert(materials)

    fun update(materials: List<Material>) = materialDao.update(materials)

    fun selectById(materialId: Long): Material? = materialDao.selectById(materialId.toString())

    fun selectAllId(): List<MaterialIdInfo>? = materialDao.selectAllId()

    /**
     * isCustom is the isCustom value of the materials asked for.
     */
    fun selectIdAndUpdateAt(isCustom: String): List<MaterialIdInfo>? = materialDao.selectIdAndUpdateAt(isCustom)

    /**
     * With needResetMaterialSetting "true" the materials come in their stored order, as when
     * first added; otherwise the most recently used come first.
     */
    fun selectByProductId(productId: String, needResetMaterialSetting: String): List<Material>? =
        if (needResetMaterialSetting.toBoolean()) {
            materialDao.selectByProductId(productId)
        } else {
            materialDao.selectByProductIdOrderByUse(productId)
        }

    fun updateModifyDate(materialId: Long, time: Long) =
        materialDao.updateModifyDate(materialId.toString(), time)

    fun deleteById(materialId: Long) = materialDao.deleteById(materialId.toString())

    fun deleteByCustom(isCustom: String) = materialDao.deleteByCustom(isCustom)
}
