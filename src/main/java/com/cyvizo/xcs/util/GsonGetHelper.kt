/*
 * Parses JSON into a given class with one lazily created Gson, turning empty input or any parse
 * failure into null.
 */
package com.cyvizo.xcs.util

import android.text.TextUtils

import com.google.gson.Gson

object GsonGetHelper {

    val gson by lazy {
        Gson()
    }

    fun <T> safeFromJson(data: String?, classOfT: Class<T>): T? {
        if (TextUtils.isEmpty(data)) {
            return null
        }
        try {
            return gson.fromJson(data, classOfT)
        } catch (e: Throwable) {
        }
        return null
    }
}
