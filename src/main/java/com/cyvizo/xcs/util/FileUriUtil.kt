/*
 * Wraps Android file sharing and document lookup. One function turns a File into a content Uri
 * through a FileProvider, and the other reads a Uri's display name.
 */
package com.cyvizo.xcs.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File

class FileUriUtil {

    companion object{

        fun getUri(context: Context, file: File):Uri{
            // The authority is the package name plus ".fileProvider".
            return FileProvider.getUriForFile(
                context, context.packageName + ".fileProvider", file
            )
        }

        fun getFileRealNameFromUri(context: Context, fileUri: Uri): String? {
            val fileDocument = DocumentFile.fromSingleUri(context, fileUri)
                ?: return null
            return fileDocument.name
        }
    }

}
