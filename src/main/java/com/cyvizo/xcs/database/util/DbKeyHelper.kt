package com.cyvizo.xcs.database.util

import android.content.Context
import java.security.SecureRandom

/**
 * The SQLCipher key of the encrypted database: made once at random on this device and kept in
 * its own private preferences file, so clearing the app's other preferences does not lose it.
 */
object DbKeyHelper {
    private const val SP_NAME = "xcs_db_key"
    private const val KEY_DB_KEY = "db_key"

    @Synchronized
    fun getDbKey(context: Context): String {
        val sp = context.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        sp.getString(KEY_DB_KEY, null)?.let { return it }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val key = bytes.joinToString("") { "%02x".format(it) }
        sp.edit().putString(KEY_DB_KEY, key).commit()
        return key
    }
}
