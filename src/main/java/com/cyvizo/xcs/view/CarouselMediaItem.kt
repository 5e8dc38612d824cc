/*
 * Defines the two carousel item kinds, each holding a local file path.
 */
package com.cyvizo.xcs.view

/**
 * 走马灯项类型。
 */
sealed class CarouselMediaItem {
    data class Image(val path: String) : CarouselMediaItem()
    data class Video(val path: String) : CarouselMediaItem()
}
