package com.cyvizo.xcs.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream

/**
 * Renders every page of a PDF into a PNG in outDir (named after the PDF and the page number) and
 * returns the PNG paths in page order.
 */
fun convertPdfToPng(pdfFile: File, outDir: File): List<String> {
    val paths = mutableListOf<String>()
    outDir.mkdirs()
    ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            for (i in 0 until renderer.pageCount) {
                renderer.openPage(i).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    val out = File(outDir, "${pdfFile.nameWithoutExtension}_$i.png")
                    FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    bitmap.recycle()
                    paths.add(out.absolutePath)
                }
            }
        }
    }
    return paths
}
