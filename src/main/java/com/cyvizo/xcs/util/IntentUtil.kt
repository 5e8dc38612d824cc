/*
 * Builds and starts system intents from an Activity: sharing a file, picking documents or media,
 * and opening a URL. The picker methods use startActivityForResult, so the chosen items come back
 * to the activity's result callback under the requestCode passed in.
 */
package com.cyvizo.xcs.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import java.io.File

class IntentUtil {

    companion object {

        /**
         * FileUriUtil turns the file into a Uri, and the content resolver supplies its MIME type;
         * the read-grant flag lets the receiving app open that Uri.
         */
        fun shareFile(activity: Activity, filePath: String) {

            val file = File(filePath)

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND

            val shareUri: Uri = FileUriUtil.getUri(activity, file)
            shareIntent.type = activity.contentResolver.getType(shareUri)

            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri)
            shareIntent.putExtra(Intent.EXTRA_TITLE, file.name)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, file.name)
            activity.startActivity(shareIntent)

        }

        fun selectSystemFile(activity: Activity, requestCode: Int) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type is accepted; CATEGORY_OPENABLE limits results to documents that can be
            // opened as a stream.
            intent.type = "*/*"
            activity.startActivityForResult(intent, requestCode)
        }

        fun selectPhotoFromSystem(activity: Activity, requestCode: Int) {
            selectMediaFromSystem(activity, requestCode, arrayOf("image/*"))
        }

        fun selectMediaFromSystem(
            activity: Activity,
            requestCode: Int,
            mediaTypeArray: Array<String>? = arrayOf("image/*", "video/*")
        ) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.setType("*/*")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mediaTypeArray)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            activity.startActivityForResult(Intent.createChooser(intent, "选择图片或视频"), requestCode)
        }

        fun openBrowser(activity: Activity, url: String) {
            // Any failure, such as no app handling the Uri, is logged and reported with a
            // localized toast instead of escaping to the caller.
            try {
                val uri: Uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity.startActivity(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
                Toast.makeText(activity, LanguageUtil.getLanguageString("app_v2_2.cannot_open_app"), Toast.LENGTH_LONG).show()
            }
        }

    }

}
