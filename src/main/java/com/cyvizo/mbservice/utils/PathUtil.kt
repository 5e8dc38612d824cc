package com.cyvizo.mbservice.utils

import java.io.File

/**
 * The folder part of a path: "/a/b/c.txt" gives "/a/b".
 */
fun folder(path: String): String {
    return path.substringBeforeLast(File.separator, "")
}

/**
 * A file name without its extension: "c.tar.gz" gives "c.tar".
 */
fun baseName(name: String): String {
    return name.substringBeforeLast('.')
}

/**
 * The extension of a file name without the dot, or "" when it has none: "c.tar.gz" gives "gz".
 */
fun extension(name: String): String {
    return name.substringAfterLast('.', "")
}
