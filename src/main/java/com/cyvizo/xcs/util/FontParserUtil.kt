/*
 * Reads font metadata directly from TrueType/OpenType files and TTC/OTC collections through
 * RandomAccessFile, without any font rendering library. The public entry points check the file and
 * choose a parser by lowercased extension. They fall back to a FontInfo holding only the file name
 * when the file is missing, unreadable, unrecognised or throws. A single font is read by checking
 * its four-byte header, scanning the table directory for the name table offset, then decoding that
 * table's records into FontInfo; collections first read the offset list from the collection header
 * and repeat those steps for each face. Helpers working on one opened file share its pointer, so
 * each step either seeks to an absolute position or relies on where the previous read stopped,
 * while the WithDebug variants follow the same steps and print to standard output.
 */
package com.cyvizo.xcs.util

import java.io.File
import java.io.RandomAccessFile

/**
 * Holds no fields; each file reader opens its own RandomAccessFile inside use, which closes it
 * even when a lambda returns early.
 */
object FontParserUtil {

    /**
     * 从字体家族名称推导标准字体家族名称
     * 优先使用排版家族名称，否则去除常见的字重/宽度后缀（Regular, Bold, Condensed等）
     */
    private fun calculateStandardFontFamily(fontFamily: String?, typographicFamily: String?): String? {
        // A non-null typographic family (nameID 16) is returned trimmed without any suffix
        // stripping, e.g. typographic 'Example Sans' with family 'Example Sans Medium' gives
        // 'Example Sans'.
        if (typographicFamily != null) return typographicFamily.trim()
        if (fontFamily == null) return null
        val family = fontFamily.trim()
        val weightWords = listOf("Light", "Regular", "Medium", "Bold", "Heavy", "Black",
            "Thin", "ExtraLight", "SemiBold", "ExtraBold", "Ultra",
            "Condensed", "Extended", "Narrow", "Wide")
        // Only the first matching suffix in list order is removed, and it must follow a space:
        // 'Example Narrow Bold' matches Bold before Narrow and gives 'Example Narrow', while
        // 'ExampleBold' is returned unchanged.
        for (suffix in weightWords) {
            if (family.endsWith(" $suffix", ignoreCase = true)) {
                // Cuts off the suffix and its separating space; matching ignores case, so 'Example
                // bold' also yields 'Example'.
                val base = family.substring(0, family.length - suffix.length - 1).trim()
                // A base that would be empty is not returned, and the loop moves on to the next
                // suffix.
                if (base.isNotEmpty()) return base
            }
        }
        // No suffix matched, so the trimmed family name is returned as it is.
        return family
    }

    /**
     * 获取字体文件的详细信息
     */
    fun getFontInfo(fontFile: File): FontInfo {
        return try {
            // This return leaves the try directly; a missing or unreadable file gets the same
            // name-only FontInfo (file name without extension) used for unknown extensions and
            // exceptions.
            if (!fontFile.exists() || !fontFile.canRead()) return FontInfo(fontName = fontFile.nameWithoutExtension)
            // Dispatch goes by extension only and ignores case, so 'FONT.TTF' counts as ttf; the
            // header itself is checked later by the parser.
            when (fontFile.extension.lowercase()) {
                "ttf", "otf" -> parseTrueTypeFontInfo(fontFile)
                "ttc", "otc" -> parseTrueTypeCollectionInfo(fontFile)
                else -> FontInfo(fontName = fontFile.nameWithoutExtension)
            }
        } catch (e: Exception) {
            // Any exception from parsing is printed and swallowed, so callers get a name-only
            // FontInfo instead of an exception.
            e.printStackTrace()
            FontInfo(fontName = fontFile.nameWithoutExtension)
        }
    }

    /**
     * 获取字体文件中所有字体的信息（支持 TTC/OTC 集合）
     * 对于单字体文件返回 List 只含一个元素
     */
    fun getFontInfos(fontFile: File): List<FontInfo> {
        return try {
            // Same checks as getFontInfo, but collections yield one entry per face; every fallback
            // is a one-element list, and the collection parser returns at least one entry, so the
            // result is never empty.
            if (!fontFile.exists() || !fontFile.canRead()) return listOf(FontInfo(fontName = fontFile.nameWithoutExtension))
            when (fontFile.extension.lowercase()) {
                "ttf", "otf" -> listOf(parseTrueTypeFontInfo(fontFile))
                "ttc", "otc" -> parseTrueTypeCollectionInfos(fontFile)
                else -> listOf(FontInfo(fontName = fontFile.nameWithoutExtension))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            listOf(FontInfo(fontName = fontFile.nameWithoutExtension))
        }
    }
    
    /**
     * 带调试输出的字体信息获取
     */
    fun getFontInfoWithDebug(fontFile: File): FontInfo {
        // Takes the debug parser paths and prints each step; fallbacks match getFontInfo, except
        // that name tables parsed here carry no file path.
        println("${fontFile.name} ===")
        return try {
            if (!fontFile.exists() || !fontFile.canRead()) {
                println("文件不存在或不可读")
                return FontInfo(fontName = fontFile.nameWithoutExtension)
            }

            when (fontFile.extension.lowercase()) {
                "ttf", "otf" -> parseTrueTypeFontInfoWithDebug(fontFile)
                "ttc", "otc" -> parseTrueTypeCollectionInfoWithDebug(fontFile)
                else -> {
                    println("不支持的字体格式: ${fontFile.extension}")
                    FontInfo(fontName = fontFile.nameWithoutExtension)
                }
            }
        } catch (e: Exception) {
            println("${e.message}")
            e.printStackTrace()
            FontInfo(fontName = fontFile.nameWithoutExtension)
        }
    }

    /**
     * 获取字体文件的显示名称
     *
     * @param fontFile 字体文件
     * @return 字体的显示名称
     */
    fun getFontName(fontFile: File): String? {
        // Goes through getFontInfo, so for a collection this is the first face's display name.
        return getFontInfo(fontFile).displayName
    }
    
    /**
     * 解析 TrueType 字体文件信息
     */
    private fun parseTrueTypeFontInfo(fontFile: File): FontInfo {
        // use closes the file even when the lambda leaves through the non-local returns below.
        val raf = RandomAccessFile(fontFile, "")
        return raf.use { file ->
            // 读取文件头
            if (!isValidTrueTypeFont(file)) {
                // A failed header check returns the name-only fallback from the whole function,
                // and use still closes the file.
                return FontInfo(fontName = fontFile.nameWithoutExtension)
            }

            // 读取表目录
            val numTables = readNumTables(file)
            // numTables comes from the fixed position 4 of the font header; the directory scan
            // then starts at byte 12, right after that header.
            val nameTableOffset = findNameTableOffset(file, numTables)

            // findNameTableOffset gives -1 when no matching record exists; an offset of 0 is
            // treated as absent too.
            if (nameTableOffset > 0) {
                // The table offset is absolute within the file, so parseNameTableFull seeks to it
                // directly.
                parseNameTableFull(fontFile.absolutePath, file, nameTableOffset, fontFile.nameWithoutExtension)
            } else {
                FontInfo(fontName = fontFile.nameWithoutExtension)
            }
        }
    }
    
    /**
     * 带调试输出的 TrueType 字体文件信息解析
     */
    private fun parseTrueTypeFontInfoWithDebug(fontFile: File): FontInfo {
        val raf = RandomAccessFile(fontFile, "")
        // Same steps as parseTrueTypeFontInfo but with the debug checkers and printing, and the
        // resulting FontInfo has no file path.
        return raf.use { file ->
            println("${file.length()}")
            
            // 读取文件头
            if (!isValidTrueTypeFontWithDebug(file)) {
                println("无效的TrueType字体文件头")
                return FontInfo(fontName = fontFile.nameWithoutExtension)
            }
            
            println("字体文件头验证通过")

            // 读取表目录
            val numTables = readNumTables(file)
            println("${numTables}")
            // Scans the directory from byte 12 as the non-debug path does, printing every record.
            val nameTableOffset = findNameTableOffsetWithDebug(file, numTables)
            
            if (nameTableOffset > 0) {
                parseNameTableFullWithDebug(file, nameTableOffset, fontFile.nameWithoutExtension)
            } else {
                println("")
                FontInfo(fontName = fontFile.nameWithoutExtension)
            }
        }
    }
    
    /**
     * 解析 TrueType 字体集合文件信息（返回所有字体）
     */
    private fun parseTrueTypeCollectionInfos(fontFile: File): List<FontInfo> {
        val raf = RandomAccessFile(fontFile, "")
        return raf.use { file ->
            if (!isValidTTCFont(file)) {
                return listOf(FontInfo(fontName = fontFile.nameWithoutExtension))
            }

            // The offsets come back capped by the bytes left in the file and already filtered to
            // positions whose header passes isValidTrueTypeFontAt.
            val offsets = parseTTCHeaderAllOffsets(file)

            if (offsets.isEmpty()) {
                // With no usable face the whole file becomes one name-only entry, without an index
                // suffix.
                return listOf(FontInfo(fontName = fontFile.nameWithoutExtension))
            }

            // index is the position within the filtered offsets list, not within the collection's
            // own offset table, so it shifts when earlier entries were dropped; the lambda always
            // returns a FontInfo, so each offset yields one entry.
            offsets.mapIndexedNotNull { index, offset ->
                try {
                    file.seek(offset)
                    // isValidTrueTypeFontAt returns the pointer to where it started, which the
                    // seek just before sets to this face's header.
                    if (isValidTrueTypeFontAt(file, offset)) {
                        file.seek(offset)
                        // Reading the 4-byte version and 2-byte table count and then skipping 6
                        // bytes consumes the 12-byte font header, leaving the pointer on this
                        // face's first table record, as findNameTableOffsetFromCurrent requires.
                        val version = readUInt32(file)
                        val numTables = readUInt16(file)
                        file.skipBytes(6)

                        val nameOffset = findNameTableOffsetFromCurrent(file, numTables)
                        if (nameOffset > 0) {
                            // Table offsets in a collection count from the start of the file, so
                            // the same absolute seek works; fallback names append '_' and the
                            // index, e.g. 'fonts_1' for the second face.
                            parseNameTableFull(fontFile.absolutePath, file, nameOffset, "${fontFile.nameWithoutExtension}_$index")
                        } else {
                            FontInfo(fontName = "${fontFile.nameWithoutExtension}_$index")
                        }
                    } else {
                        FontInfo(fontName = "${fontFile.nameWithoutExtension}_$index")
                    }
                } catch (e: Exception) {
                    // A failure in one face is printed and replaced by its name-only entry so the
                    // remaining faces still parse.
                    e.printStackTrace()
                    FontInfo(fontName = "${fontFile.nameWithoutExtension}_$index")
                }
            }
        }
    }

    /**
     * 解析 TrueType 字体集合文件信息（返回第一个字体）
     */
    private fun parseTrueTypeCollectionInfo(fontFile: File): FontInfo {
        // Parses every face and keeps only the first; the elvis fallback covers an empty list.
        return parseTrueTypeCollectionInfos(fontFile).firstOrNull()
            ?: FontInfo(fontName = fontFile.nameWithoutExtension)
    }

    /**
     * 带调试输出的 TrueType 字体集合文件信息解析
     */
    private fun parseTrueTypeCollectionInfoWithDebug(fontFile: File): FontInfo {
        val raf = RandomAccessFile(fontFile, "")
        // Unlike the non-debug path, only the first valid face is parsed, and its fallback name
        // has no index suffix.
        return raf.use { file ->
            println("=== 解析字体集合文件: ${fontFile.name} ===")
            
            if (!isValidTTCFontWithDebug(file)) {
                println("无效的字体集合文件头")
                return FontInfo(fontName = fontFile.nameWithoutExtension)
            }
            
            println("字体集合文件头验证通过")
            
            // 对于字体集合文件，解析第一个字体
            val firstFontOffset = parseTTCHeaderWithDebug(file)
            // parseTTCHeaderWithDebug returns -1 when no offset passes the header check; an offset
            // of 0 is also treated as not found.
            if (firstFontOffset > 0) {
                println("第一个字体偏移位置: $firstFontOffset")
                
                // 定位到第一个字体
                file.seek(firstFontOffset)
                if (isValidTrueTypeFontAtWithDebug(file, firstFontOffset)) {
                    println("第一个字体文件头验证通过")
                    // Repeats the 12-byte header walk from parseTrueTypeCollectionInfos so the
                    // pointer lands on the first table record.
                    file.seek(firstFontOffset)
                    val version = readUInt32(file)
                    println("${version.toString(16)}")
                    
                    // 读取表目录
                    val numTables = readUInt16(file)
                    println("${numTables}")
                    file.skipBytes(6)
                    
                    // 查找name表
                    println("开始查找name表，当前文件指针位置: ${file.filePointer}")
                    val nameTableOffset = findNameTableOffsetFromCurrentWithDebug(file, numTables)
                    
                    if (nameTableOffset > 0) {
                        parseNameTableFullWithDebug(file, nameTableOffset, fontFile.nameWithoutExtension)
                    } else {
                        println("")
                        FontInfo(fontName = fontFile.nameWithoutExtension)
                    }
                } else {
                    println("第一个字体无效")
                    FontInfo(fontName = fontFile.nameWithoutExtension)
                }
            } else {
                println("未找到有效的字体")
                FontInfo(fontName = fontFile.nameWithoutExtension)
            }
        }
    }
    
    /**
     * 解析 TrueType 字体文件名称
     */
    private fun parseTrueTypeFont(fontFile: File): String? {
        // Keeps only displayName of the single-font parse; no try is here, so exceptions from the
        // parser reach the caller.
        return parseTrueTypeFontInfo(fontFile).displayName
    }
    
    /**
     * 解析 TrueType 字体集合文件名称
     */
    private fun parseTrueTypeCollection(fontFile: File): String? {
        // Keeps only displayName of the first collection face; exceptions are not caught here.
        return parseTrueTypeCollectionInfo(fontFile).displayName
    }
    
    /**
     * 检查是否为有效的 TrueType 字体文件
     */
    private fun isValidTrueTypeFont(raf: RandomAccessFile): Boolean {
        // Always reads from offset 0 whatever the current pointer, and leaves the pointer just
        // after the four header bytes.
        raf.seek(0)
        val header = ByteArray(4)
        // On a file shorter than four bytes read fills fewer positions, and the rest keep their
        // initial value for the comparison.
        raf.read(header)
        
        // Signatures are tested in order: the first four accept, the next two reject, and a header
        // matching none of them is accepted, so only those two listed signatures make this return
        // false.
        return when {
            header.contentEquals(byteArrayOf()) -> true
            header.contentEquals(byteArrayOf()) -> true
            header.contentEquals(byteArrayOf()) -> true
            header.contentEquals(byteArrayOf()) -> true
            header.contentEquals(byteArrayOf()) -> false
            header.contentEquals(byteArrayOf()) -> false
            else -> true
        }
    }
    
    /**
     * Stricter than isValidTrueTypeFont: a header matching none of its four signatures is
     * rejected. It seeks to an absolute offset and restores the caller's pointer in finally, even
     * on exceptions, so it can run inside filter or between reads without moving the read
     * position.
     */
    private fun isValidTrueTypeFontAt(raf: RandomAccessFile, offset: Long): Boolean {
        val originalPos = raf.filePointer
        try {
            raf.seek(offset)
            val header = ByteArray(4)
            raf.read(header)

            return when {
                header.contentEquals(byteArrayOf()) -> true
                header.contentEquals(byteArrayOf()) -> true
                header.contentEquals(byteArrayOf()) -> true
                header.contentEquals(byteArrayOf()) -> true
                else -> false
            }
        } finally {
            raf.seek(originalPos)
        }
    }
    
    /**
     * Accepts either of two collection signatures and leaves the pointer at byte 4, which
     * getTTCFontCount relies on.
     */
    private fun isValidTTCFont(raf: RandomAccessFile): Boolean {
        raf.seek(0)
        val header = ByteArray(4)
        raf.read(header)
        
        return header.contentEquals(byteArrayOf()) ||
               header.contentEquals(byteArrayOf())
    }
    
    /**
     * 带调试输出的字体集合文件验证
     */
    private fun isValidTTCFontWithDebug(raf: RandomAccessFile): Boolean {
        raf.seek(0)
        val header = ByteArray(4)
        raf.read(header)
        
        // Prints the raw header bytes and their ASCII rendering; String with US_ASCII substitutes
        // non-ASCII bytes rather than throwing.
        println("字体集合文件头签名: ${header.joinToString(" ") { "".format(it) }}")
        
        val headerStr = try {
            String(header, Charsets.US_ASCII)
        } catch (e: Exception) {
            "无法转换为字符串"
        }
        println("字体集合文件头字符串: '$headerStr'")
        
        return when {
            header.contentEquals(byteArrayOf()) -> {
                println("")
                true
            }
            header.contentEquals(byteArrayOf()) -> {
                println("")
                true
            }
            else -> {
                println("")
                false
            }
        }
    }
    
    /**
     * 带调试输出的 TrueType 字体文件验证（检查所有支持的格式）
     */
    private fun isValidTrueTypeFontWithDebug(raf: RandomAccessFile): Boolean {
        // Follows the same pattern as isValidTrueTypeFont with more signatures, each printing: the
        // WOFF branch and one other reject, while the remaining listed signatures and any
        // unmatched header are accepted.
        raf.seek(0)
        val header = ByteArray(4)
        raf.read(header)
        
        println("${header.joinToString(" ") { "".format(it) }}")
        
        val headerStr = try {
            String(header, Charsets.US_ASCII)
        } catch (e: Exception) {
            "无法转换为字符串"
        }
        println("文件头字符串: '$headerStr'")
        
        return when {
            header.contentEquals(byteArrayOf()) -> {
                println("")
                true
            }
            header.contentEquals(byteArrayOf()) -> {
                println("")
                true
            }
            header.contentEquals(byteArrayOf()) -> {
                println("")
                true
            }
            header.contentEquals(byteArrayOf()) -> {
                println("")
                true
            }
            header.contentEquals(byteArrayOf()) -> {
                println("识别为: WOFF格式 ('wOFF') - 不支持")
                false
            }
            header.contentEquals(byteArrayOf()) -> {
                println("")
                false
            }
            header.contentEquals(byteArrayOf()) -> {
                println("")
                true
            }
            else -> {
                println("")
                true
            }
        }
    }
    
    /**
     * 带调试输出的 TrueType 字体文件验证（指定偏移位置）
     */
    private fun isValidTrueTypeFontAtWithDebug(raf: RandomAccessFile, offset: Long): Boolean {
        // Debug twin of isValidTrueTypeFontAt, with the same four accepting signatures and the
        // pointer restored in finally.
        val originalPos = raf.filePointer
        try {
            raf.seek(offset)
            val header = ByteArray(4)
            raf.read(header)
            
            println("${header.joinToString(" ") { "".format(it) }}")
            
            val headerStr = try {
                String(header, Charsets.US_ASCII)
            } catch (e: Exception) {
                "无法转换为字符串"
            }
            println("文件头字符串: '$headerStr'")
            
            return when {
                header.contentEquals(byteArrayOf()) -> {
                    println("")
                    true
                }
                header.contentEquals(byteArrayOf()) -> {
                    println("")
                    true
                }
                header.contentEquals(byteArrayOf()) -> {
                    println("")
                    true
                }
                header.contentEquals(byteArrayOf()) -> {
                    println("")
                    true
                }
                else -> {
                    println("")
                    false
                }
            }
        } finally {
            raf.seek(originalPos)
        }
    }
    
    /**
     * 读取表数量
     */
    private fun readNumTables(raf: RandomAccessFile): Int {
        // Absolute seek, so this only fits a font starting at byte 0, not a face inside a
        // collection, where numTables lies at the face offset plus 4.
        raf.seek(4)
        return readUInt16(raf)
    }
    
    /**
     * 从当前位置读取表数量
     */
    private fun readNumTablesFromCurrent(raf: RandomAccessFile): Int {
        // Reads at the current pointer, so the caller must already stand 4 bytes into a font
        // header.
        return readUInt16(raf)
    }
    
    /**
     * 解析 TTC 文件头，返回所有有效字体偏移位置
     */
    private fun parseTTCHeaderAllOffsets(raf: RandomAccessFile): List<Long> {
        // Collection header layout read here: 4-byte tag, 4-byte version, 4-byte font count, then
        // one 4-byte offset per font, all big-endian.
        raf.seek(0)

        // 跳过文件签名 (4 bytes)
        raf.skipBytes(4)

        // 读取版本号
        val versionCheck = readUInt32(raf)

        // Version words 0x00010000 and 0x00020000 and unknown versions all read the count and
        // offset list the same way.
        if (versionCheck == 0x00010000L) {
            // 版本1.0，读取字体数量和偏移数组
            val numFonts = boundedCount(raf, readUInt32(raf).toInt())
            // The count is read unsigned then narrowed by toInt, so stored values of 0x80000000
            // and above turn negative and end here; boundedCount caps the rest, e.g. a 100-byte
            // file read up to byte 12 allows at most (100-12)/4 = 22 offsets.
            if (numFonts <= 0) return emptyList()

            val offsets = mutableListOf<Long>()
            for (i in 0 until numFonts) {
                offsets.add(readUInt32(raf))
            }
            // Offsets whose header fails isValidTrueTypeFontAt are dropped; the check restores the
            // pointer, so filtering after all reads gives the same result in any order.
            return offsets.filter { isValidTrueTypeFontAt(raf, it) }

        } else if (versionCheck == 0x00020000L) {
            // 版本2.0，读取字体数量和偏移数组
            val numFonts = boundedCount(raf, readUInt32(raf).toInt())
            if (numFonts <= 0) return emptyList()

            val offsets = mutableListOf<Long>()
            for (i in 0 until numFonts) {
                offsets.add(readUInt32(raf))
            }
            return offsets.filter { isValidTrueTypeFontAt(raf, it) }

        } else {
            // Unknown version words are read with the version 1.0 layout.
            val numFonts = boundedCount(raf, readUInt32(raf).toInt())
            if (numFonts <= 0) return emptyList()
            val offsets = mutableListOf<Long>()
            for (i in 0 until numFonts) {
                offsets.add(readUInt32(raf))
            }
            return offsets.filter { isValidTrueTypeFontAt(raf, it) }
        }
    }

    /**
     * 解析 TTC 文件头，返回第一个有效字体的偏移位置
     */
    private fun parseTTCHeader(raf: RandomAccessFile): Long {
        // Returns the first offset passing isValidTrueTypeFontAt, or -1 when the count is
        // non-positive or no offset passes.
        raf.seek(0)

        // 跳过文件签名 (4 bytes)
        raf.skipBytes(4)

        // 读取版本号
        val versionCheck = readUInt32(raf)

        if (versionCheck == 0x00010000L) {
            // 版本1.0，读取字体数量和偏移数组
            val numFonts = boundedCount(raf, readUInt32(raf).toInt())
            if (numFonts <= 0) return -1

            val offsets = mutableListOf<Long>()
            for (i in 0 until numFonts) {
                offsets.add(readUInt32(raf))
            }

            return offsets.firstOrNull { isValidTrueTypeFontAt(raf, it) } ?: -1

        } else if (versionCheck == 0x00020000L) {
            // 版本2.0，读取字体数量和偏移数组
            val numFonts = boundedCount(raf, readUInt32(raf).toInt())
            if (numFonts <= 0) return -1

            val offsets = mutableListOf<Long>()
            for (i in 0 until numFonts) {
                offsets.add(readUInt32(raf))
            }

            return offsets.firstOrNull { isValidTrueTypeFontAt(raf, it) } ?: -1

        } else {
            // For unrecognised versions the count skips boundedCount and the first stored offset
            // is returned without a header check.
            val numFonts = readUInt32(raf).toInt()
            if (numFonts <= 0) return -1
            return readUInt32(raf)
        }
    }
    
    /**
     * 带调试输出的 TTC 文件头解析
     */
    private fun parseTTCHeaderWithDebug(raf: RandomAccessFile): Long {
        raf.seek(0)
        
        // 跳过文件签名 (4 bytes)
        raf.skipBytes(4)
        
        // 读取版本号
        val versionCheck = readUInt32(raf)
        // Debug twin of parseTTCHeader that prints the version, the count and at most the first
        // five offsets (i < 5).
        println("${versionCheck}")
        
        if (versionCheck == 0x00010000L) {
            println("")
            // 版本1.0，读取字体数量和偏移数组
            val numFonts = boundedCount(raf, readUInt32(raf).toInt())
            println("${numFonts}")
            
            if (numFonts <= 0) {
                println("无效的字体数量")
                return -1
            }
            
            val offsets = mutableListOf<Long>()
            for (i in 0 until numFonts) {
                val offset = readUInt32(raf)
                offsets.add(offset)
                if (i < 5) {
                    println("${i}${offset}")
                }
            }
            
            // 找到第一个有效字体的偏移
            val firstFontOffset = offsets.firstNotNullOfOrNull { offset ->
                if (isValidTrueTypeFontAt(raf, offset)) offset else null
            } ?: -1L
            println("${firstFontOffset}")
            return firstFontOffset
            
        } else if (versionCheck == 0x00020000L) {
            println("")
            // 版本2.0，读取字体数量和偏移数组
            val numFonts = boundedCount(raf, readUInt32(raf).toInt())
            println("${numFonts}")
            
            if (numFonts <= 0) {
                println("无效的字体数量")
                return -1
            }
            
            val offsets = mutableListOf<Long>()
            for (i in 0 until numFonts) {
                val offset = readUInt32(raf)
                offsets.add(offset)
                if (i < 5) {
                    println("${i}${offset}")
                }
            }
            
            // 跳过版本2.0的额外字段
            val fileSize = runCatching { raf.length() - raf.filePointer }.getOrNull() ?: 0L
            // The three 4-byte fields after the offset list are read only if at least 12 bytes
            // remain; the header checks below seek absolutely, so the advanced pointer does not
            // change which offset is found.
            if (fileSize >= 12) { // 需要至少12字节用于版本2.0字段
                val dsigTag = readUInt32(raf)
                val dsigLength = readUInt32(raf)
                val dsigOffset = readUInt32(raf)
            }
            
            // 找到第一个有效字体的偏移
            val firstFontOffset = offsets.firstNotNullOfOrNull { offset ->
                if (isValidTrueTypeFontAt(raf, offset)) offset else null
            } ?: -1L
            println("${firstFontOffset}")
            return firstFontOffset
            
        } else {
            // Unknown versions use the version 1.0 layout here too, with the count bounded as in
            // the other branches.
            println("未知TTC版本，尝试按版本1处理")
            // 尝试按版本1处理
            val numFonts = boundedCount(raf, readUInt32(raf).toInt())
            println("${numFonts}")
            
            if (numFonts <= 0) {
                println("无效的字体数量")
                return -1
            }
            
            val offsets = mutableListOf<Long>()
            for (i in 0 until numFonts) {
                val offset = readUInt32(raf)
                offsets.add(offset)
                if (i < 5) {
                    println("${i}${offset}")
                }
            }
            
            // 找到第一个有效字体的偏移
            val firstFontOffset = offsets.firstNotNullOfOrNull { offset ->
                if (isValidTrueTypeFontAt(raf, offset)) offset else null
            } ?: -1L
            println("${firstFontOffset}")
            return firstFontOffset
        }
    }
    
    /**
     * 查找 name 表偏移位置
     */
    private fun findNameTableOffset(raf: RandomAccessFile, numTables: Int): Long {
        // Each table record is 16 bytes (tag, checksum, offset, length); on a match the checksum
        // is skipped and the offset returned, otherwise all three 4-byte fields are consumed so
        // the next tag is aligned.
        raf.seek(12) // 跳过文件头
        
        repeat(numTables) {
            val tag = ByteArray(4)
            raf.read(tag)
            
            if (tag.contentEquals(byteArrayOf())) {
                // 找到 name 表
                readUInt32(raf) // checkSum
                val offset = readUInt32(raf)
                return offset
            } else {
                // 跳过这个表
                readUInt32(raf) // checkSum
                readUInt32(raf) // offset
                readUInt32(raf) // length
            }
        }
        
        // -1 when no record matched, including a numTables of 0 or below, for which repeat does
        // nothing.
        return -1
    }
    
    /**
     * 带调试输出的 name 表偏移查找
     */
    private fun findNameTableOffsetWithDebug(raf: RandomAccessFile, numTables: Int): Long {
        // All three fields of every record are read before the tag test, so the pointer advances a
        // full 16 bytes per record either way.
        raf.seek(12) // 跳过文件头
        println("${numTables}")
        
        repeat(numTables) { index ->
            val tag = ByteArray(4)
            raf.read(tag)
            
            val tagString = try {
                String(tag, Charsets.US_ASCII)
            } catch (e: Exception) {
                tag.joinToString("") { "".format(it) }
            }
            
            val checkSum = readUInt32(raf) // checkSum
            val offset = readUInt32(raf)
            val length = readUInt32(raf)
            
            println("${index}${tagString}' (${tag.joinToString(" ") { "".format(it) }}${offset}${length}")
            
            if (tag.contentEquals(byteArrayOf())) {
                println("找到name表！偏移位置: $offset")
                return offset
            }
        }
        
        println("")
        return -1
    }
    
    /**
     * 从当前位置查找 name 表偏移位置
     */
    private fun findNameTableOffsetFromCurrent(raf: RandomAccessFile, numTables: Int): Long {
        // Same scan as findNameTableOffset but with no seek, so the caller must leave the pointer
        // on the first table record, as the collection parsers do after consuming the 12-byte face
        // header.
        repeat(numTables) {
            val tag = ByteArray(4)
            raf.read(tag)

            if (tag.contentEquals(byteArrayOf())) {
                readUInt32(raf) // checkSum
                val offset = readUInt32(raf)
                return offset
            } else {
                readUInt32(raf) // checkSum
                readUInt32(raf) // offset
                readUInt32(raf) // length
            }
        }

        return -1
    }

    /**
     * 从当前位置查找 name 表偏移位置（带调试输出）
     */
    private fun findNameTableOffsetFromCurrentWithDebug(raf: RandomAccessFile, numTables: Int): Long {
        // Debug twin of findNameTableOffsetFromCurrent, printing each record before testing its
        // tag.
        println("${numTables}")
        
        repeat(numTables) { index ->
            val tag = ByteArray(4)
            raf.read(tag)
            
            val tagString = try {
                String(tag, Charsets.US_ASCII)
            } catch (e: Exception) {
                tag.joinToString("") { "".format(it) }
            }
            
            val checkSum = readUInt32(raf) // checkSum
            val offset = readUInt32(raf)
            val length = readUInt32(raf)
            
            println("${index}${tagString}' (${tag.joinToString(" ") { "".format(it) }}${offset}${length}")
            
            if (tag.contentEquals(byteArrayOf())) {
                println("找到name表！偏移位置: $offset")
                return offset
            }
        }
        
        println("")
        return -1
    }

    /**
     * 解析 name 表完整信息
     */
    private fun parseNameTableFull(filePath: String, raf: RandomAccessFile, offset: Long, fileName: String): FontInfo {
        // The name table header is format, record count and stringOffset, 2 bytes each; string
        // data starts at table offset plus stringOffset, and each record's offset is relative to
        // that.
        raf.seek(offset)
        
        // 读取name表头部
        readUInt16(raf) // format
        val count = readUInt16(raf) // nameCount  
        val stringOffset = readUInt16(raf)
        
        // nameID -> (名称, 语言优先级)
        val nameRecords = mutableMapOf<Int, Pair<String, Int>>()
        
        // Each record is six 2-byte fields; the pointer is saved after them so the jump to the
        // string data can be undone before the next record.
        repeat(count) {
            val platformID = readUInt16(raf)      // platformID
            val encodingID = readUInt16(raf)      // encodingID  
            val languageID = readUInt16(raf)      // languageID
            val nameID = readUInt16(raf)          // nameID
            val length = readUInt16(raf)          // length
            val nameOffset = readUInt16(raf)      // offset
            val currentPos = raf.filePointer
            
            // 移动到字符串数据位置
            raf.seek(offset + stringOffset + nameOffset)
            // E.g. a table at 1000, stringOffset 200 and record offset 30 read the string from
            // byte 1230; length can be up to 65535 bytes.
            val nameBytes = ByteArray(length)
            raf.read(nameBytes)
            
            // The charset is chosen from platformID and encodingID; null means the bytes gave no
            // usable text.
            val decodedValue = decodeNameString(nameBytes, platformID, encodingID)
            
            // Only nameIDs 0 to 25 with non-blank text are kept, and they are stored trimmed.
            if (decodedValue != null && nameID <= 25 && decodedValue.trim().isNotEmpty()) {
                // 语言优先级：1033(US English) > 0 > 其他
                val priority = when (languageID) {
                    0 -> 2
                    1033 -> 3
                    else -> 1
                }
                // A record replaces an earlier one for the same nameID only with strictly higher
                // priority (1033 gives 3, 0 gives 2, others 1), so at equal priority the first
                // record read wins; e.g. nameID 1 read as language 2052 'Example CN', then 1033
                // 'Example', then 0 'Other' ends as 'Example'.
                val existing = nameRecords[nameID]
                if (existing == null || priority > existing.second) {
                    nameRecords[nameID] = Pair(decodedValue.trim(), priority)
                }
            }
            
            // 恢复文件指针
            raf.seek(currentPos)
        }
        
        // Priorities are dropped here; any nameID with no kept record reads as null below.
        val names = nameRecords.mapValues { it.value.first }
        val resolvedFontFamily = names[1]
        val resolvedTypographicFamily = names[16]

        // Arguments are positional: file path, fallback file name, nameIDs 0 to 25 in order, then
        // the derived standard family; reordering them would shift values into other FontInfo
        // parameters.
        return FontInfo(
            filePath,
            fileName,
            names[0],
            resolvedFontFamily,
            names[2],
            names[3],
            names[4],
            names[5],
            names[6],
            names[7],
            names[8],
            names[9],
            names[10],
            names[11],
            names[12],
            names[13],
            names[14],
            resolvedTypographicFamily,
            names[17],
            names[18],
            names[19],
            names[20],
            names[21],
            names[22],
            names[23],
            names[24],
            names[25],
            calculateStandardFontFamily(resolvedFontFamily, resolvedTypographicFamily)
        )
    }
    
    /**
     * 带调试输出的 name 表完整信息解析
     */
    private fun parseNameTableFullWithDebug(raf: RandomAccessFile, offset: Long, fileName: String): FontInfo {
        // Uses the same record walk, priority rule and FontInfo layout as parseNameTableFull, and
        // also prints the header, the first ten records and the final nameID map.
        raf.seek(offset)
        
        // 读取name表头部
        val format = readUInt16(raf) // format
        val count = readUInt16(raf) // nameCount  
        val stringOffset = readUInt16(raf)
        
        println("${format}")
        println("${count}")
        println("${stringOffset}")
        
        // nameID -> (名称, 语言优先级)
        val nameRecords = mutableMapOf<Int, Pair<String, Int>>()
        
        // Detailed printing covers only the first ten records; the counter stops at ten, so the
        // 'stored as' line appears only for those records.
        var recordCount = 0
        repeat(count) { index ->
            val platformID = readUInt16(raf)      // platformID
            val encodingID = readUInt16(raf)      // encodingID  
            val languageID = readUInt16(raf)      // languageID
            val nameID = readUInt16(raf)          // nameID
            val length = readUInt16(raf)          // length
            val nameOffset = readUInt16(raf)      // offset
            val currentPos = raf.filePointer
            
            // 移动到字符串数据位置
            raf.seek(offset + stringOffset + nameOffset)
            val nameBytes = ByteArray(length)
            raf.read(nameBytes)
            
            val decodedValue = decodeNameString(nameBytes, platformID, encodingID)
            
            // 显示前几条记录的详细信息用于调试
            if (recordCount < 10) {
                println("${index}: platformID=$platformID, encodingID=$encodingID, languageID=0x${languageID.toString(16)}, nameID=$nameID, length=$length")
                println("${nameBytes.joinToString(" ") { "".format(it) }}")
                println("${decodedValue ?: "null"}")
                recordCount++
            }
            
            if (decodedValue != null && nameID <= 25 && decodedValue.trim().isNotEmpty()) {
                // 语言优先级：1033(US English) > 0 > 其他
                val priority = when (languageID) {
                    0 -> 2
                    1033 -> 3
                    else -> 1
                }
                val existing = nameRecords[nameID]
                if (existing == null || priority > existing.second) {
                    nameRecords[nameID] = Pair(decodedValue.trim(), priority)
                    
                    if (recordCount < 10) {
                        println("  -> 存储为 nameID ${nameID}${priority})")
                    }
                }
            }
            
            // 恢复文件指针
            raf.seek(currentPos)
        }
        
        val names = nameRecords.mapValues { it.value.first }
        
        println("")
        names.forEach { (nameID, value) ->
            println("  nameID $nameID: $value")
        }
        
        val resolvedFontFamily = names[1]
        val resolvedTypographicFamily = names[16]

        // No file path reaches this debug parser, so a fixed literal fills the path argument.
        return FontInfo(
            "",  // 在debug版本中我们没有文件路径
            fileName,
            names[0],
            resolvedFontFamily,
            names[2],
            names[3],
            names[4],
            names[5],
            names[6],
            names[7],
            names[8],
            names[9],
            names[10],
            names[11],
            names[12],
            names[13],
            names[14],
            resolvedTypographicFamily,
            names[17],
            names[18],
            names[19],
            names[20],
            names[21],
            names[22],
            names[23],
            names[24],
            names[25],
            calculateStandardFontFamily(resolvedFontFamily, resolvedTypographicFamily)
        )
    }

    /**
     * 解码名称字符串，按平台选择编码，失败时尝试多种编码
     */
    private fun decodeNameString(nameBytes: ByteArray, platformID: Int, encodingID: Int): String? {
        // A zero-length record decodes to null, so the caller skips it.
        if (nameBytes.isEmpty()) return null
        
        return try {
            // Platforms 0 and 3 decode as UTF-16BE, platform 1 with encoding 0 as ISO-8859-1, and
            // all others by trial; String(bytes, Charset) substitutes replacement characters for
            // malformed input rather than throwing, so the catch handles other failures only.
            when (platformID) {
                // Unicode
                0 -> String(nameBytes, Charsets.UTF_16BE)
                // Macintosh
                1 -> if (encodingID == 0) String(nameBytes, Charsets.ISO_8859_1) else tryMultipleEncodings(nameBytes)
                // Windows
                3 -> String(nameBytes, Charsets.UTF_16BE)
                else -> tryMultipleEncodings(nameBytes)
            }
        } catch (e: Exception) {
            // 解码失败，尝试多种编码自动兼容
            tryMultipleEncodings(nameBytes)
        }
    }
    
    /**
     * 尝试多种编码以自动兼容不同字体文件中的编码问题
     */
    private fun tryMultipleEncodings(nameBytes: ByteArray): String? {
        // Charsets are tried in order and the first acceptable result wins: it is trimmed, must be
        // non-empty and must contain a letter, digit, whitespace or a character from the listed
        // set; UTF-16BE comes first, so bytes 0x00 0x41 return 'A' without reaching the others.
        val encodingsToTry = listOf(
            Charsets.UTF_16BE,
            Charsets.UTF_16LE,
            Charsets.UTF_8,
            Charsets.ISO_8859_1,
            Charsets.US_ASCII
        )
        
        for (encoding in encodingsToTry) {
            try {
                val result = String(nameBytes, encoding).trim()
                if (result.isNotEmpty() && result.any { 
                    it.isLetterOrDigit() || it.isWhitespace() || it in ""
                }) {
                    return result
                }
            } catch (e: Exception) {
                // 继续尝试下一个编码
                continue
            }
        }
        
        // null when no charset produced acceptable text.
        return null
    }
    
    /**
     * 读取16位无符号整数
     */
    private fun readUInt16(raf: RandomAccessFile): Int {
        // Big-endian: bytes 0x01 0x02 give 258; past end of file read() returns -1, which makes
        // the result negative.
        return (raf.read() shl 8) or raf.read()
    }
    
    /**
     * 将表项数量限制在文件剩余字节可容纳的 32 位条目数以内
     */
    private fun boundedCount(raf: RandomAccessFile, count: Int): Int {
        // Counts the whole 4-byte slots between the pointer and end of file, never below 0; a
        // negative count passes through unchanged so the callers' <= 0 check catches it.
        val available = ((raf.length() - raf.filePointer) / 4).coerceAtLeast(0L)
        return minOf(count.toLong(), available).toInt()
    }

    /**
     * 读取32位无符号整数
     */
    private fun readUInt32(raf: RandomAccessFile): Long {
        // Big-endian and returned as Long, so values from 0x80000000 upward stay positive, e.g.
        // bytes 0x80 0 0 0 give 2147483648.
        return ((raf.read().toLong() shl 24) or
                (raf.read().toLong() shl 16) or
                (raf.read().toLong() shl 8) or
                raf.read().toLong())
    }

    /**
     * 批量获取多个字体文件的信息
     *
     * @param fontFiles 字体文件列表
     * @return 字体信息列表
     */
    fun getFontInfosFromFiles(fontFiles: List<File>): ArrayList<FontInfo> {
        // flatMap keeps input order and expands each collection into all its faces, so the result
        // has at least one entry per file and can be longer than fontFiles.
        return fontFiles.flatMap { getFontInfos(it) }.let { ArrayList(it) }
    }
    
    /**
     * 批量获取多个字体文件的名称
     *
     * @param fontFiles 字体文件列表
     * @return 文件路径到字体名称的映射
     */
    fun getFontNames(fontFiles: List<File>): Map<String, String?> {
        // Keyed by absolute path, so a file listed twice keeps its last value; collections
        // contribute only their first face's name.
        return fontFiles.associate { file ->
            file.absolutePath to getFontName(file)
        }
    }
    
    /**
     * 检查文件是否为支持的字体文件
     *
     * @param file 文件
     * @return 是否为支持的字体文件
     */
    fun isSupportedFontFile(file: File): Boolean {
        // Judges by lowercased extension alone against a fixed list, without opening the file.
        val extension = file.extension.lowercase()
        return extension in listOf("", "", "", "")
    }
    
    /**
     * debug字体名称表信息
     */
    fun debugFontNameTable(fontFile: File): String {
        val debugInfo = StringBuilder()
        // Builds a text report of the debug parse, while getFontInfoWithDebug prints its own steps
        // to standard output.
        debugInfo.appendLine("${fontFile.name} ===")
        
        try {
            val fontInfo = getFontInfoWithDebug(fontFile)
            debugInfo.appendLine()
            debugInfo.appendLine("=== 解析结果对比 ===")
            debugInfo.appendLine("fontFamily (nameID 1): ${fontInfo.fontFamily}")
            debugInfo.appendLine("fullName (nameID 4): ${fontInfo.fullName}")
            debugInfo.appendLine("typographicFamily (nameID 16): ${fontInfo.typographicFamily}")
            debugInfo.appendLine("typographicSubfamily (nameID 17): ${fontInfo.typographicSubfamily}")
            debugInfo.appendLine("fontSubfamily (nameID 2): ${fontInfo.fontSubfamily}")
            debugInfo.appendLine()
            debugInfo.appendLine("")
            debugInfo.appendLine("getDisplayName(): ${fontInfo.displayName}")
            debugInfo.appendLine("standardFontFamily字段: ${fontInfo.standardFontFamily}")
            debugInfo.appendLine()
            debugInfo.appendLine("")
            // Falls back to nameID 1 when no standard family was derived.
            val standardFont = fontInfo.standardFontFamily ?: fontInfo.fontFamily
            debugInfo.appendLine("$standardFont")
        } catch (e: Exception) {
            debugInfo.appendLine("${e.message}")
            e.printStackTrace()
        }
        
        return debugInfo.toString()
    }

    /**
     * 获取TTC字体集合中的字体数量
     * @param ttcFile TTC/OTC字体集合文件
     * @return 字体数量，如果不是有效的TTC文件返回-1
     */
    fun getTTCFontCount(ttcFile: File): Int {
        return try {
            // Returns -1 for a missing, unreadable, wrongly named or non-collection file, and for
            // any exception.
            if (!ttcFile.exists() || !ttcFile.canRead()) return -1
            if (!listOf("", "").contains(ttcFile.extension.lowercase())) return -1

            // use closes the file even when the non-local return -1 inside the lambda is taken.
            RandomAccessFile(ttcFile, "").use { raf ->
                if (!isValidTTCFont(raf)) return -1
                // isValidTTCFont leaves the pointer at byte 4, so skipping the 4-byte version puts
                // the font count next; the count is not checked against the file length, and a
                // stored value of 0x80000000 or more turns negative through toInt and yields -1.
                raf.skipBytes(4) // TTC签名已读取，跳过版本号
                val numFonts = readUInt32(raf).toInt()
                if (numFonts <= 0) -1 else numFonts
            }
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }
}
