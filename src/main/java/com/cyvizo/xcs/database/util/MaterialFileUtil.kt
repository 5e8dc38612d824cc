package com.cyvizo.xcs.database.util

import android.content.Context
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.Material
import com.cyvizo.xcs.database.data.MaterialDao
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the materials the page hands over as a JSON array of material objects. Each row keeps
 * the object's own json; id, isCustom, productId and updatedAt are read from its keys.
 */
object MaterialFileUtil {

    private fun dao(context: Context) = AppDatabase.getDatabase(context).materialDao()

    private fun JSONObject.stringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key) else null

    private fun JSONObject.longOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key) else null

    private fun toMaterial(obj: JSONObject, old: Material?): Material = Material(
        id = obj.optString("id"),
        isCustom = obj.stringOrNull("isCustom") ?: old?.isCustom,
        productId = obj.stringOrNull("productId") ?: old?.productId,
        materialModifyDate = old?.materialModifyDate,
        updatedAt = obj.longOrNull("updatedAt") ?: old?.updatedAt,
        createDate = old?.createDate ?: System.currentTimeMillis(),
        jsonData = obj.toString()
    )

    /**
     * Materials whose id is in allKeys are already stored and are updated; the others are added.
     */
    fun addMaterial(context: Context, materials: JSONArray, allKeys: List<String>) {
        val dao = dao(context)
        val added = mutableListOf<Material>()
        for (i in 0 until materials.length()) {
            val obj = materials.getJSONObject(i)
            if (allKeys.contains(obj.optString("id"))) {
                updateOne(dao, obj)
            } else {
                added.add(toMaterial(obj, null))
            }
        }
        dao.insert(added)
    }

    /**
     * Updates the stored materials among the given ones; the use time and create date stay.
     */
    fun updateMaterial(context: Context, materials: JSONArray) {
        val dao = dao(context)
        for (i in 0 until materials.length()) {
            updateOne(dao, materials.getJSONObject(i))
        }
    }

    private fun updateOne(dao: MaterialDao, obj: JSONObject) {
        val old = dao.selectById(obj.optString("id")) ?: return
        dao.update(listOf(toMaterial(obj, old)))
    }
}
