package com.cyvizo.xcs.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value settings, kept in one SharedPreferences file.
 */
class SPUtil private constructor(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun save(key: String, value: Any) {
        val editor = sp.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun getString(key: String, default: String): String = sp.getString(key, default) ?: default

    fun getInt(key: String, default: Int): Int = sp.getInt(key, default)

    fun getBoolean(key: String, default: Boolean): Boolean = sp.getBoolean(key, default)

    fun deleteKey(key: String) = sp.edit().remove(key).apply()

    fun clearSp() = sp.edit().clear().apply()

    companion object {
        private const val SP_NAME = "xcs_sp"

        @Volatile
        private var instance: SPUtil? = null

        fun getInstance(context: Context?): SPUtil =
            instance ?: synchronized(this) { instance ?: SPUtil(context!!).also { instance = it } }
    }
}
