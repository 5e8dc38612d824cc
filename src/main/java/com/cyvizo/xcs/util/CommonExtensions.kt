/*
 * Kotlin extensions for bounds-checked JSON array access, stripping path and Base64 prefixes,
 * taking file base names, and dividing by ten.
 */
package com.cyvizo.xcs.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 防止越界的get方法
 * @return index对应的value，越界情况下返回null
 */
fun JsonArray.safeGetParam(index: Int): JsonElement? {
    // Returns null for any index at or past the size, e.g. index 3 on a three-element array.
    if(this.size() > index) {
        return get(index)
    }
    return null
}

/**
 * 清理路径前的localhost
 */
fun String.removeLocalPath():String {
    // The longest prefix is tested first, and each branch leaves one leading slash:
    // "/localhost//a", "/localhost/a" and "localhost//a" all become "/a".
    if(this.startsWith("/localhost//")) {
        return replaceFirst("/localhost/","")
    } else if(this.startsWith("/localhost/")) {
        return replaceFirst("/localhost","")
    } else if(this.startsWith("localhost//")) {
        return replaceFirst("localhost/","")
    }
    return this
}

fun String.getRealBase64():String {
    if(this.startsWith(Base64Util.base64Head)) {
        return substring(Base64Util.base64Head.length)
    }
    return this
}

fun File.getFileNameWithoutExtension(): String {
    // Cuts at the last dot: "a.tar.gz" gives "a.tar" and ".hidden" gives an empty string.
    return if(name.contains(".")) {
        name.substring(0,name.lastIndexOf("."))
    }else name
}

fun Int.divide10(): Double {
    return try {
        // Decimal division avoids binary rounding errors: 25 gives "2.50" and then 2.5, and -7
        // gives -0.7; HALF_UP never applies because an integer divided by ten has one decimal at
        // most.
        BigDecimal(toString()).divide(BigDecimal("10"), 2, RoundingMode.HALF_UP).toString().toDouble()
    } catch (e: Throwable) {
        toDouble()
    }
}
