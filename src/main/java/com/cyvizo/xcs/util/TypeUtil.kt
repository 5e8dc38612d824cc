/*
 * Copies an Iterable of Gson elements, in iteration order, into a newly created JsonArray.
 */
package com.cyvizo.xcs.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement

object TypeUtil {
    fun toJsonArray(list: Iterable<JsonElement>): JsonArray {
        val jsonArray = JsonArray()
        list.iterator().forEach {
            jsonArray.add(it)
        }
        return jsonArray
    }
}
