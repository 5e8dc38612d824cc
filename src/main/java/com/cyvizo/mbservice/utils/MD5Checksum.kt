/*
 * Hashes a file with MD5, reading it in 8 KB chunks so it is never held whole in memory.
 */
package com.cyvizo.mbservice.utils

import java.io.FileInputStream
import java.security.MessageDigest

object MD5Checksum {

    /**
     * MD5 of the file at filePath as 32 lower-case hex digits.
     */
    fun getMD5Checksum(filePath: String): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(filePath).use { input ->
            val buffer = ByteArray(8192)
            var len: Int
            do {
                len = input.read(buffer)
                if (len == -1) break
                digest.update(buffer, 0, len)
            } while (true)
        }
        // %02x keeps leading zeros and prints negative bytes unsigned, so 0x0a gives 0a and -1
        // gives ff.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
