/*
 * Provides the "xfont" service. Its RPC is a LocalFontRpc over the app and system font folders and
 * the base URL, and a callback handles two more method names. getC10sCustomFonts lists the font
 * files under a location given as the first parameter and returns them as URLs. getAllFontsInfo
 * parses metadata for fonts in that location and in the app's assets, then returns them grouped by
 * family. The callback sends nothing for any other method name.
 */
package com.cyvizo.xcs

import android.app.Activity
import com.google.gson.JsonArray
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType
import com.cyvizo.xcs.util.FilePathUtil
import com.cyvizo.xcs.util.FontInfo
import com.cyvizo.xcs.util.FontParserUtil
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.rpc.LocalFontRpc
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File

class MBServiceXFontType(val activity: Activity) :
    MBServiceType {
    override val name = "xfont"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return object : MBServiceXCS(delegate, name) {

            override fun getIRpc() = iRpc

            private val iRpc: IRpc = LocalFontRpc(
                rpcSend,
                arrayOf(FilePathUtil.getAppFontsFilePath(), FilePathUtil.getSystemFontsFilePath()),
                FilePathHelper.baseUrl
            ) { rpc ->

                if (rpc.method == "getC10sCustomFonts") {
                    // Params arrive as a JSON array whose first element is the location; an empty
                    // array makes params[0] throw.
                    val params =
                        InstructionParse.gson.fromJson(rpc.params, JsonArray::class.java)
                    val locationSource = params[0].asString
                    val realFiles = FileUtil.listFilePath(
                        FilePathHelper.getLocalFilePath(locationSource)
                    ).filter {
                        // The extension test ignores case, so "Title.TTF" and "x.otc" are kept
                        // while "a.woff" is dropped.
                        it.endsWith(".ttf", true) || it.endsWith(".ttc", true) || it.endsWith(
                            ".otf",
                            true
                        ) || it.endsWith(".otc", true)
                    }.map { "${FilePathHelper.baseUrl}${File.separator}$it" }
                    // Each entry is the base URL joined to the listed path with the platform
                    // separator.
                    rpcSend.sendResponse(rpc, realFiles)
                } else if (rpc.method == "getAllFontsInfo") {
                    println("start getAllFontsInfo")
                    val params =
                        InstructionParse.gson.fromJson(rpc.params, JsonArray::class.java)
                    val locationSource = params[0].asString
                    // Here, unlike the extension filter above, FontParserUtil decides which files
                    // count as fonts.
                    val locationFontFiles = FileUtil.listFilePath(
                        FilePathHelper.getLocalFilePath(locationSource)
                    )
                        .filter { FontParserUtil.isSupportedFontFile(File(it)) }
                        .map { File(it) }
                    val locationFonts = FontParserUtil.getFontInfosFromFiles(locationFontFiles)

                    // A second source is the assets folder under the app root; its fonts are
                    // appended after the location's fonts.
                    val assetFontFiles = FileUtil.listFilePath(
                        FileUtil.getAppRootPth(activity) + "/main/assets"
                    )
                        .filter { FontParserUtil.isSupportedFontFile(File(it)) }
                        .map { File(it) }
                    val assetFonts = FontParserUtil.getFontInfosFromFiles(assetFontFiles)
                    val allFont = arrayListOf<FontInfo>()
                    allFont.addAll(locationFonts)
                    allFont.addAll(assetFonts)
                    // groupBy keeps insertion order, so location fonts come first inside each
                    // family. The key falls back from standardFontFamily to fontFamily to
                    // "Unknown": a font with only fontFamily "Roboto" is grouped under "Roboto",
                    // yet its own "familyName" entry below is "".
                    val fontGroups = allFont.groupBy { 
                        it.standardFontFamily ?: it.fontFamily ?: "Unknown"
                    }.map { (familyName, fonts) ->
                        mapOf(
                            "familyName" to familyName,
                            "sub" to fonts.map {
                                // Missing names become empty strings, but the subfamily is the
                                // typographic one, else fontSubfamily, and may still be null.
                                mapOf(
                                    "path" to FilePathHelper.baseUrl + "/" + it.filePath,
                                    "postscriptName" to (it.postScriptName ?: ""),
                                    "fullName" to (it.fullName ?: ""),
                                    "familyName" to (it.standardFontFamily ?: ""),
                                    "subfamilyName" to (it.typographicSubfamily ?: it.fontSubfamily)
                                )
                            }
                        )
                    }

                    println("end getAllFontsInfo")
                    rpcSend.sendResponse(rpc, fontGroups)
                }
            }
        }
    }
}
