/*
 * Holds localized strings loaded from two JSON files on disk and looks them up by dotted keys.
 * Each file is flattened into its own map: "language.json" fills the main map and
 * "language_en.json" the fallback. setLanguage stores the choice, reloads both maps and updates
 * the locale. Lookups try the main map, then the fallback, then return an empty string, and can
 * fill placeholders either by position or by name.
 */
package com.cyvizo.xcs.util

import android.content.Context

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xlink.core.util.FileUtil

import java.io.File
import java.io.IOException
import java.util.Locale

object LanguageUtil {

    /**
     * Keys here are flattened paths such as "app_v2_2.refresh".
     */
    private val languageJsonMap: MutableMap<String, String> = mutableMapOf()
    private val defaultLanguageJsonMap: MutableMap<String, String> = mutableMapOf()

    @Synchronized
    fun setLanguage(context: Context, language: String) {
        // Only "zh-CN" selects Chinese; any other value selects English.
        val localLanguageEN = if (language == "zh-CN") false else true
        SPUtil.getInstance(context).save("language_save", language)
        val newConfig = context.resources.configuration
        val locale = if (localLanguageEN) {
            Locale.ENGLISH
        } else {
            Locale.CHINA
        }
        // The configuration from resources is changed in place and applied through
        // updateConfiguration only after both maps are reloaded.
        newConfig.setLocale(locale)

        loadLanguageJson()
        loadDefaultLanguageJsonIfNeed()
        context.resources.updateConfiguration(newConfig, context.resources.displayMetrics)
    }

    fun isLocalLanguageChinese(context: Context): Boolean {
        // Reads the value saved by setLanguage; before any save, the default "" makes this false.
        val language = SPUtil.getInstance(context).getString("language_save", "")
        return language == "zh-CN"
    }

    fun loadLanguageJson() {
        val file = File(FilePathUtil.getAppLanguageJsonPath(), "language.json")
        // If the file is missing or its JSON can't be read, the error is logged and the old map is
        // kept; a root that is not an object leaves the map untouched and still logs success.
        try {
            if (!file.exists()) {
                throw IOException("language.json file not exists")
            }

            val jsonString = FileUtil.readFileI(file.absolutePath)
            val jsonElement: JsonElement = JsonParser.parseString(jsonString)
            if (jsonElement.isJsonObject) {
                languageJsonMap.clear()
                parseJsonObject(jsonElement.asJsonObject, "", languageJsonMap)
            }
            XCSLog.i("LanguageUtil", "loadLanguageJson Success!")
        } catch (e: Exception) {
            XCSLog.e("LanguageUtil", "loadLanguageJsonFail! ", e)
        }
    }

    private fun parseJsonObject(
        jsonObject: JsonObject, prefix: String, resultMap: MutableMap<String, String>
    ) {
        for ((key, element) in jsonObject.entrySet()) {
            // Nesting becomes dotted keys: {"a":{"b":"x"}} gives "a.b" → "x". Numbers and booleans
            // are stored in their string form, and JSON null values match no branch and are
            // dropped.
            val fullKey = if (prefix.isEmpty()) key else "$prefix.$key"
            when {
                element.isJsonPrimitive -> {
                    resultMap[fullKey] = element.asString // 提取字符串值
                }

                element.isJsonObject -> {
                    parseJsonObject(element.asJsonObject, fullKey, resultMap) // 递归解析子对象
                }

                element.isJsonArray -> {
                    XCSLog.w("LanguageUtil", "JSON Array not supported: $fullKey") // 不支持JSON数组，仅记录警告
                }
            }
        }
    }

    fun loadDefaultLanguageJsonIfNeed() {
        val file = File(FilePathUtil.getAppLanguageJsonPath(), "language_en.json")
        try {
            if (!file.exists()) {
                throw IOException("language_en.json file not exists")
            }

            val jsonString = FileUtil.readFileI(file.absolutePath)
            val jsonElement: JsonElement = JsonParser.parseString(jsonString)
            if (jsonElement.isJsonObject) {
                defaultLanguageJsonMap.clear()
                parseJsonObject(jsonElement.asJsonObject, "", defaultLanguageJsonMap)
            }
            XCSLog.i("LanguageUtil", "loadDefaultLanguageJson Success!")
        } catch (e: Exception) {
            XCSLog.e("LanguageUtil", "loadDefaultLanguageJsonFail! ", e)
        }
    }

    /**
     * Placeholders are filled in order, whatever their names: "{x} of {y}" with ["1"] gives "1 of
     * {y}". A key present with an empty value does not fall back to the default map.
     */
    fun getLanguageString(key: String, replacePlaceholderList: List<String> = emptyList()): String {
        var language = languageJsonMap[key]
        if (language == null) {
            language = defaultLanguageJsonMap[key] ?: ""
        }
        if (language.isNotEmpty() && !replacePlaceholderList.isNullOrEmpty()) {
            // The pattern is non-greedy, so "{a}{b}" yields two matches rather than one that spans
            // both.
            val regex = Regex("\\{.*?\\}")
            var index = 0
            language = regex.replace(language) { matchResult ->
                if (index < replacePlaceholderList.size) {
                    replacePlaceholderList[index++]
                } else {
                    matchResult.value
                }
            }
        }
        return language
    }

    fun getLanguageStringWithParams(
        key: String, replacePlaceholder: Map<String, String> = emptyMap()
    ): String {
        var language = languageJsonMap[key]
        if (language == null) {
            language = defaultLanguageJsonMap[key] ?: ""
        }
        if (language.isNotEmpty() && !replacePlaceholder.isNullOrEmpty()) {
            language = parseStringWithParams(language, replacePlaceholder)
        }
        return language
    }

    /**
     * Named filling: "{count} files" with count=3 gives "3 files", and names missing from the map
     * leave their braces as they are.
     */
    fun parseStringWithParams(template: String, paramsMap: Map<String, String>): String {
        if (template.isEmpty()) {
            return template
        }
        if (paramsMap.isEmpty()) {
            return template
        }

        // 定义正则表达式匹配规则，匹配 {key} 格式的字符串
        val regex = Regex("\\{(.*?)\\}")

        // 使用 replace 方法进行替换
        return regex.replace(template) { match ->
            val key = match.groupValues[1] // 提取 key（即 {} 中的内容）
            paramsMap[key] ?: match.value  // 如果 paramsMap 中没有该 key，则保留原字符串
        }
    }
}
