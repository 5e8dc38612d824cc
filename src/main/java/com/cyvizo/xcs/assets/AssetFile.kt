package com.cyvizo.xcs.assets

/**
 * An entry of the app's assets: assetPath is its full path, name its last segment.
 */
class AssetFile(val assetPath: String) {
    constructor(parent: String, child: String) : this(if (parent.isEmpty()) child else "$parent/$child")

    val name: String
        get() = assetPath.substringAfterLast('/')
}
