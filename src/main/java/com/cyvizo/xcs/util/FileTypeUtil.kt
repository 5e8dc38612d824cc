/*
 * Classifies file extensions as picture, xcs, ext or font types, ignoring case, and extracts an
 * extension from a path or URL. For a content Uri, it finds the extension from the Uri's display
 * name.
 */
package com.cyvizo.xcs.util

import android.content.Context
import android.net.Uri
import com.cyvizo.xlink.core.util.FileUtil

object FileTypeUtil {

    fun isPicType(fileType:String?):Boolean{
        // A null type gives false, and the type is lowercased first, so "PNG" matches.
        if(fileType!=null && arrayListOf("jpg","jpeg","png","bmp","webp","svg","dxf").contains(fileType.lowercase()))return true
        return false
    }

    fun isXcsType(fileType:String?):Boolean{
        // A null type makes the comparison false.
        if(fileType?.lowercase()=="xcs")return true
        return false
    }

    fun isExtType(fileType:String?):Boolean{
        if(fileType?.lowercase()=="ext")return true
        return false
    }

    fun isFontType(fileType:String?):Boolean{
        if(fileType!=null && arrayListOf("ttf","ttc","otf","otc").contains(fileType.lowercase()))return true
        return false
    }

    fun getFileType(filePath:String):String{
        if(filePath.isEmpty())return ""
        var str = filePath
        val index = str.indexOf("?")
        // With no '?' in the path, index is -1, so both tests fail and nothing is cut.
        val lastIndex = str.lastIndexOf(".")
        // A '?' after a dot of the last path segment starts a query, so "img.png?v=1.2" is cut to
        // "img.png" and gives "png".
        if(index>lastIndex || str.lastIndexOf(".", index) > str.lastIndexOf("/", index)){
            str = str.substring(0, index)
        }
        val lastIndexOf = str.lastIndexOf(".")
        // The dot must be past position 0, so ".png" or "noext" gives an empty type.
        if(lastIndexOf>0){
            return str.substring(lastIndexOf+1)
        }
        return ""
    }

    fun getUriFileType(context: Context, data: Uri):String{
        val fileName = FileUriUtil.getFileRealNameFromUri(context, data)
        // The display name can be null, and it is passed on to FileUtil.getFileType unchanged.
        return FileUtil.getFileType(fileName)
    }

    fun isPicType(context: Context, data: Uri?):Boolean{
        // A null Uri is never a picture.
        if(data!=null)return isPicType(getUriFileType(context, data))
        return false
    }

}
