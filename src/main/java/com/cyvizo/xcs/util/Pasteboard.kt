package com.cyvizo.xcs.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri

/**
 * What the system clipboard holds: text, or an image given by its content URI.
 */
sealed class PasteboardContent {
    data class Text(val value: String) : PasteboardContent()
    data class Image(val value: Uri) : PasteboardContent()
}

private fun Context.clipboard(): ClipboardManager =
    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

fun Context.copyToPasteboard(text: String) {
    clipboard().setPrimaryClip(ClipData.newPlainText("text", text))
}

fun pasteboardHaveContent(context: Context): Boolean {
    val clip = context.clipboard().primaryClip ?: return false
    return clip.itemCount > 0
}

/**
 * The first clipboard item: an image URI when the clip holds an image, else its text; null when
 * the clipboard is empty.
 */
fun pasteFromPasteboard(context: Context): PasteboardContent? {
    val clip = context.clipboard().primaryClip ?: return null
    if (clip.itemCount == 0) return null
    val item = clip.getItemAt(0)
    val uri = item.uri
    if (uri != null && clip.description.hasMimeType("image/*")) {
        return PasteboardContent.Image(uri)
    }
    val text = item.coerceToText(context)?.toString() ?: return null
    return PasteboardContent.Text(text)
}
