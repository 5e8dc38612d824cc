/*
 * Exposes methods to WebView JavaScript that rasterise SVG files to PNG files with AndroidSVG,
 * plus three hooks that only print their argument to standard output. Each method takes one JSON
 * string, and its fields are read before the try block, so malformed JSON or a missing key throws
 * out to the JavaScript bridge, while rendering and file errors are only printed.
 */
package com.cyvizo.xcs.rpc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.JavascriptInterface

import com.caverock.androidsvg.SVG

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.json.JSONObject

class XcmJSInterface {
    @JavascriptInterface
    fun svgJsonToPng(data: String) {
        val msg = JSONObject(data)
        val svgJsonPath = msg.getString("svgJsonPath")
        val pngDir = msg.getString("pngDir")
        try {
            // from file
            val fileInputStream = FileInputStream(File(svgJsonPath))
            var svg = fileInputStream.use { SVG.getFromInputStream(it) }
            val viewBox = svg.documentViewBox
            // A negative document size means the SVG gives no width or height, and the viewBox
            // size is used then, e.g. viewBox 0 0 300 150 gives a 300 by 150 bitmap.
            val docW = if (svg.documentWidth < 0 && viewBox != null) viewBox.width() else svg.documentWidth
            val docH = if (svg.documentHeight < 0 && viewBox != null) viewBox.height() else svg.documentHeight
            val bitmap = Bitmap.createBitmap(docW.toInt(), docH.toInt(), Bitmap.Config.ARGB_8888)
            svg.renderToCanvas(Canvas(bitmap))
            // The output name is fixed, so each call overwrites pngDir/output.png.
            var os = FileOutputStream("$pngDir/output.png")
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)
            os.flush()
            os.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun svgToImage(data: String) {
        val msg = JSONObject(data)
        val svgFilename = msg.getString("svgFilename")
        val imgW: String = msg.getString("imgW")
        val imgH: String = msg.getString("imgH")
        val pngFilename = msg.getString("pngFilename")
        try {
            // from file
            val fileInputStream = FileInputStream(File(svgFilename))
            val svg = fileInputStream.use { SVG.getFromInputStream(it) }
            // Sizes arrive as strings; a non-numeric value throws NumberFormatException, which is
            // caught below, and no file is written.
            val width = imgW.toInt()
            val height = imgH.toInt()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            svg.renderToCanvas(Canvas(bitmap))
            val os = FileOutputStream(pngFilename)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)
            os.flush()
            os.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun genGCode(data: String) {
        print("xcm-genGCode: $data")
    }

    @JavascriptInterface
    fun genSurfaceSync(data: String) {
        print("xcm-genSurfaceSync: $data")
    }

    @JavascriptInterface
    fun estimatedTime(data: String) {
        print("xcm-estimatedTime: $data")
    }
}
