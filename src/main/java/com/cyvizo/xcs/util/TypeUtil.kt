package com.cyvizo.xcs.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement

object TypeUtil {
    fun Iterable<JsonElement>.toJsonArray(): JsonArray {
        val jsonArray = JsonArray()
        this.iterator().forEach {
            jsonArray.add(it)
        }
        return jsonArray
    }
}
