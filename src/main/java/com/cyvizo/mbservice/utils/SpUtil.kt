package com.cyvizo.mbservice.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's shared preferences for the mbservice services.
 */
class SpUtil private constructor(context: Context) {

    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val SP_NAME = "mbservice_sp"

        /**
         * A light wrapper each time: the system keeps one SharedPreferences per name.
         */
        fun getInstance(context: Context): SpUtil {
            return SpUtil(context)
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sp.getBoolean(key, defValue)
    }
}
