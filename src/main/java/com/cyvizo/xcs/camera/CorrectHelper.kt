/*
 * Holds all state for a photo-based correction flow in one singleton and runs that flow. Callers
 * first bind a positional JsonArray (bindTakePictureData, or bindCorrectPictureData, which then
 * starts correction). Binding sets the size, device identifier, serial number, corner points and
 * file paths that every later call reads. correctPicture and doExecuteCorrect choose the algorithm
 * by device type: D1Pro and D1Pro2 decode the photo with Glide and correct it in memory, and all
 * other devices call the OpenCV helper, which writes buffer files. Output files sit under
 * native_correct, named by extId plus serial number, and buffer files become final ones by rename.
 * The last outcome is kept in currentCorrectResult, and QR info and corrected sizes persist
 * through SPUtil.
 */
package com.cyvizo.xcs.camera

import android.graphics.Bitmap
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import com.cyvizo.wasm.OpenCVHelper
import com.cyvizo.xcs.AppApplication
import com.cyvizo.xcs.data.model.MaterialModel
import com.cyvizo.xcs.events.EventNames
import com.cyvizo.xcs.events.PhotoAlignment
import com.cyvizo.xcs.events.PhotoAlignmentEnum
import com.cyvizo.xcs.events.SensorsTrack
import com.cyvizo.xcs.logging.XCSLog
import com.cyvizo.xcs.util.DeviceType
import com.cyvizo.xcs.util.FileHelper
import com.cyvizo.xcs.util.GsonGetHelper
import com.cyvizo.xcs.util.ImageUtil
import com.cyvizo.xcs.util.LanguageUtil
import com.cyvizo.xcs.util.SPUtil
import com.cyvizo.xcs.util.removeLocalPath
import com.cyvizo.xcs.util.safeGetParam
import com.cyvizo.xlink.core.util.FileUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CorrectHelper {

    val TAG = CorrectHelper::class.java.simpleName

    /**
     * Preference key under which the raw QR code JSON string is stored and read by the QR helpers
     * below.
     */
    val LocalQrCodeKey = "LOCAL_QRCODE_KEY"

    /**
     * Compared against DeviceType values to choose the algorithm and tip text, and concatenated
     * with deviceSNCode to name every output file and size key.
     */
    var extId = ""

    private var deviceSNCode = ""

    /**
     * Corner data handed to the OpenCV correction; stays null until a bind call parses a sixth
     * element successfully.
     */
    var points: Array<FloatArray>? = null

    /**
     * width and height are passed to both algorithms and cached per device by saveCorrectSize, so
     * a later run with the same values can reuse the stored result.
     */
    var width = 0

    var height = 0

    private var minWidth = 0f

    private var minHeight = 0f

    private var focalLength = ""

    private var lensPosition = ""

    private var localMaterialPath = ""

    private var canRecognitionMaterial = true

    private var autoMeasurement = true

    var intrinsicPath: String = ""

    /**
     * Nullable, so the OpenCV call treats a null value as 0.0.
     */
    var thicknessOffset: Double? = 0.0


    /**
     * Reads positional entries: 0 width, 1 height, 2 extId, 3 and 4 minimum sizes, 5 points, 6
     * serial number, then optional settings from 7 upward. Index 6 is read directly, so the array
     * needs at least seven elements or the read throws.
     */
    fun bindTakePictureData(params: JsonArray) {
        width = params[0].asInt
        height = params[1].asInt
        extId = params[2].asString
        minWidth = params[3].asFloat
        minHeight = params[4].asFloat
        if (params.size() > 5) {
            // points only changes when a sixth element exists; otherwise the value from the
            // previous binding stays. Unparsable points become null.
            points = params[5].asJsonArray.toString().let {
                runCatching {
                    Gson().fromJson<Array<FloatArray>>(
                        it,
                        object : TypeToken<Array<FloatArray>>() {}.type
                    )
                }.getOrNull()
            }
        }
        deviceSNCode = params[6].asString ?: ""
        focalLength = if (params.size() > 7) {
            params[7].asString ?: ""
        } else {
            ""
        }
        lensPosition = params.safeGetParam(7)?.asString ?: ""
        localMaterialPath = (params.safeGetParam(8)?.asString ?: "").removeLocalPath()
        // When safeGetParam yields null, both flags default to true and the thickness offset to
        // 0.0.
        canRecognitionMaterial = params.safeGetParam(9)?.asBoolean ?: true
        autoMeasurement = params.safeGetParam(10)?.asBoolean ?: true
        intrinsicPath = (params.safeGetParam(11)?.asString ?: "").removeLocalPath()
        thicknessOffset = params.safeGetParam(12)?.asDouble ?: 0.0
    }

    /**
     * Sends a success tracking event before persisting the QR string, replacing any earlier value.
     */
    fun saveLocalQrCodeInfo(localQrCodeInfo: String) {
        SensorsTrack.instance.send(
            EventNames.photoAlignment.value,
            PhotoAlignment(PhotoAlignmentEnum.saveQRCode.value, "success")
        )
        SPUtil.getInstance(AppApplication.context).save(LocalQrCodeKey, localQrCodeInfo)
    }

    fun getLocalQrCodeInfo(): String? {
        return SPUtil.getInstance(AppApplication.context).getString(LocalQrCodeKey, "")
    }

    /**
     * TextUtils.isEmpty is true for both null and an empty string, so either counts as no stored
     * info.
     */
    fun hasLocalQrCodeInfo(): Boolean {
        return !TextUtils.isEmpty(getLocalQrCodeInfo())
    }

    /**
     * Returns the "sn" string from the stored QR JSON, null when "sn" holds a non-string value,
     * and an empty string when the JSON cannot be parsed or lacks the key, because JSONObject.get
     * throws in that case. Nothing stored gives JSONObject(""), which throws, so the result is an
     * empty string.
     */
    fun getLocalSN(): String? {
        return try {
            JSONObject(getLocalQrCodeInfo() ?: "").get("sn") as? String
        } catch (e: Throwable) {
            ""
        }
    }

    fun clearLocalQrCodeInfo() {
        SPUtil.getInstance(AppApplication.context).deleteKey(LocalQrCodeKey)
    }

    /**
     * Uses a shorter layout than bindTakePictureData: index 7 is the intrinsic path and index 8
     * the thickness offset. Other settings such as the material path and flags keep their previous
     * values. Correction then starts with the newly bound values.
     */
    fun bindCorrectPictureData(
        act: AppCompatActivity,
        params: JsonArray,
        callback: (String) -> Unit
    ) {
        val safeWidth = params[0].asInt
        val safeHeight = params[1].asInt
        val safeProductId = params[2].asString
        val minWidth = params[3].asFloat
        val minHeight = params[4].asFloat
        if (params.size() > 5) {
            params[5].asJsonArray.toString().let {
                runCatching {
                    Gson().fromJson<Array<FloatArray>>(
                        it,
                        object : TypeToken<Array<FloatArray>>() {}.type
                    )
                }.onSuccess {
                    points = it;XCSLog.d("points", "${it.size}")
                }.onFailure {
                    points = null;XCSLog.d(
                        "points",
                        "points :failure"
                    )
                }
            }
        }
        val sn = params[6].asString
        deviceSNCode = sn ?: ""
        // Without an eighth element the intrinsic path becomes an empty string rather than keeping
        // the earlier value.
        intrinsicPath = if (params.size() > 7) {
            params[7].asString
        } else {
            ""
        }
        thicknessOffset = params.safeGetParam(8)?.asDouble ?: 0.0
        // Stored size, extId and minimum sizes change only after every read above has succeeded,
        // but points and deviceSNCode may already have been replaced if a later read throws.
        width = safeWidth
        height = safeHeight
        extId = safeProductId
        this.minWidth = minWidth
        this.minHeight = minHeight
        // Runs after the fields are stored, because correctPicture builds its file paths from
        // extId and deviceSNCode.
        correctPicture(act, callback)
    }

    /**
     * 针对D系列的校准算法
     */
    private fun doExecuteCorrectForDDevice(
        lifecycleScope: LifecycleCoroutineScope,
        photoPath: String,
        onShowImageCall: (Bitmap?) -> Unit,
        onCorrectSuccess: (Bitmap) -> Unit,
        onCorrectError: () -> Unit,
    ) {
        // Runs inside lifecycleScope, whose default dispatcher is the main thread, so the
        // callbacks below run on the main thread while decoding and correction move to IO.
        XCSLog.e(TAG, "doExecuteCorrectForDDevice is invoke , photoPath is $photoPath")
        lifecycleScope.launch {
            val srcBitmap = withContext(Dispatchers.IO) {
                try {
                    // Caching is switched off so each call decodes the file as it is now; the take
                    // paths reuse one name per device, so a cached bitmap could show an earlier
                    // photo. submit().get() blocks, which is why this runs on IO.
                    Glide.with(AppApplication.context).asBitmap().load(photoPath)
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .submit(1080, 1440).get()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            // Receives null when decoding failed, and the correction step below is then skipped.
            onShowImageCall(srcBitmap)
            val resultBitmap = withContext(Dispatchers.IO) {
                srcBitmap?.let { CorrectAlgorithmHelper.doImageCorrectForDDevice(it, getSizeInfo()) }
            }
            if (resultBitmap == null) {
                XCSLog.e(TAG, "D系列校准失败")
                // The result is stored before the callbacks are called, so they already see it
                // through hasCorrectResult.
                currentCorrectResult = CorrectResultInfo(false, null)
                onCorrectError.invoke()
            } else {
                XCSLog.e(TAG, "D系列校准成功")
                currentCorrectResult = CorrectResultInfo(true, resultBitmap)
                onCorrectSuccess.invoke(resultBitmap)
            }
        }
    }

    fun getDeviceSNCode(): String {
        return deviceSNCode
    }

    /**
     * Only these two device types use the in-memory algorithm; every other extId takes the OpenCV
     * path.
     */
    fun isSuitableDDevice(): Boolean {
        return extId == DeviceType.D1Pro.value || extId == DeviceType.D1Pro2.value
    }

    fun isNeedAutoMeasurement(): Boolean {
        return autoMeasurement
    }

    /**
     * Gives the D-series algorithm the bound size and minimum sizes in one value.
     */
    fun getSizeInfo(): SizeInfo {
        return SizeInfo(width, height, minWidth, minHeight)
    }

    /**
     * D1Pro and D1Pro2 share one tip, M1Lite and D2 share another, and any other extId gets the
     * default tip.
     */
    fun getCameraBottomTipsRes(): String {
        return when (extId) {
            DeviceType.D1Pro.value,
            DeviceType.D1Pro2.value -> {
                LanguageUtil.getLanguageString("app_v2_2.photo_parallel_baseplate")
            }

            DeviceType.M1Lite.value,
            DeviceType.D2.value,
                -> {
                LanguageUtil.getLanguageString("app_v2_2.ensure_mobile_phone")
            }

            else -> {
                LanguageUtil.getLanguageString("app_v2_2.parallel_plane_concentric")
            }
        }
    }

    fun clearBeforeReTakePhoto() {
        // Clears the stored result so hasCorrectResult reports false until the next run.
        currentCorrectResult = null
    }

    fun takePictureFilePath(): String {
        val dir = FileUtil.getAppRootFile(AppApplication.instance)
        // For example, extId "ab" with serial "77" gives native_correct/take-ab77.jpeg; the other
        // path builders use the same suffix, so each device and serial pair has its own file set.
        return "${dir}/native_correct/take-${extId + deviceSNCode}.jpeg"
    }

    fun correctFilePath(): String {
        val dir = FileUtil.getAppRootFile(AppApplication.instance)
        return "${dir}/native_correct/correct-${extId + deviceSNCode}.jpeg"
    }

    /**
     * 缓存的图片，未确定是否可以校准时缓存
     */
    fun takePictureBufferPath(): String {
        val dir = FileUtil.getAppRootFile(AppApplication.instance)
        return "${dir}/native_correct/take-buffer-${extId + deviceSNCode}.jpeg"
    }

    fun correctBufferFilePath(): String {
        val dir = FileUtil.getAppRootFile(AppApplication.instance)
        return "${dir}/native_correct/correct-buffer-${extId + deviceSNCode}.jpeg"
    }

    /**
     * Written by the OpenCV call next to the plain correct buffer; only deleteSaveBufferPic
     * removes it, and no rename promotes it.
     */
    fun correctBufferFullFilePath(): String {
        val dir = FileUtil.getAppRootFile(AppApplication.instance)
        return "${dir}/native_correct/correct-buffer-full-${extId + deviceSNCode}.jpeg"
    }

    /**
     * 将缓存的 原图 + 校准图 存储为正式文件
     */
    fun saveCorrectBufferFile() {
        // Final files are removed first, so a final file without a matching buffer file does not
        // survive beside a newly promoted one.
        deleteSavePic()
        val bufferTakeFile = File(takePictureBufferPath())
        val bufferCorrectFile = File(correctBufferFilePath())
        if (bufferTakeFile.exists()) {
            bufferTakeFile.renameTo(File(takePictureFilePath()))
        }
        if (bufferCorrectFile.exists()) {
            bufferCorrectFile.renameTo(File(correctFilePath()))
        }
    }

    /**
     * 根据名字匹配材料推荐，根据传入的名字与本地材料列表进行字符串包含匹配
     * @return Pair(首个匹配材料去除厚度规格后的名称，匹配到的材料列表)
     */
    fun filterMaterialByName(materialName: String?): Pair<String, List<MaterialModel>> {
        // Matches thickness suffixes such as "3mm" or "1.5 mm", so "Basswood 3mm" becomes
        // "Basswood" after the trim at the end.
        val regex = Regex("""\d+(\.\d+)?\s*mm""")
        /**
         * 名称包含烫印膜时，统一按 PU 烫印膜 匹配
         */
        var processedMaterialName = materialName ?: ""
        if (materialName != null && materialName.contains("烫印膜")) {
            processedMaterialName = "PU 烫印膜"
        }
        var materialTypeString = ""
        // getMaterialContent returns an empty list on read or parse errors, so this early return
        // only happens when Gson yields null, for example on an empty file.
        val materialList = getMaterialContent() ?: run {
            return Pair(materialTypeString.trim(), ArrayList())
        }
        // Matching uses only the trimmed Chinese name. A null materialName becomes an empty
        // string, which every non-null name contains, so all materials with a Chinese name match.
        val filteredMaterials = materialList.filter { materialModel ->
            materialModel?.name?.zh?.trim()?.contains(processedMaterialName) == true
        }
        if (filteredMaterials.isNotEmpty()) {
            val firstMaterial = filteredMaterials.first()
            val zhMaterialTypeString =
                regex.replace(firstMaterial.name?.zh ?: "", "");
            val enMaterialTypeString =
                regex.replace(firstMaterial.name?.en ?: "", "");

            XCSLog.e(
                TAG,
                "材料名称为：中文：" + zhMaterialTypeString + " ，英文：" + enMaterialTypeString
            )
            // The cleaned name follows the device locale; with no match it stays an empty string.
            materialTypeString =
                if (LanguageUtil.isLocalLanguageChinese(AppApplication.context)) {
                    zhMaterialTypeString
                } else {
                    enMaterialTypeString
                }
        }
        return Pair(materialTypeString.trim(), filteredMaterials.toMutableList())
    }

    /**
     * Reads the material list file bound at localMaterialPath; a missing file or malformed JSON
     * gives an empty list.
     */
    private fun getMaterialContent(): List<MaterialModel>? {
        return try {
            val localMaterialContent = File(localMaterialPath).readText()
            GsonGetHelper.gson.fromJson<List<MaterialModel>>(
                localMaterialContent,
                object : TypeToken<List<MaterialModel>>() {}.type
            )
        } catch (e: Throwable) {
            ArrayList()
        }
    }

    /**
     * 要校准的图片信息存储，用于决定是否需要重新校准
     */
    fun saveCorrectSize() {
        // Keys combine extId, serial and dimension, so sizes for different devices do not
        // overwrite each other.
        SPUtil.getInstance(AppApplication.instance)
            .save("${extId + deviceSNCode}_correct_width", width)
        SPUtil.getInstance(AppApplication.instance)
            .save("${extId + deviceSNCode}_correct_height", height)
    }

    /**
     * Stored as a "width_height" string, for example "1920_1080", which getSecondCalibrateSize
     * splits again.
     */
    fun saveSecondCalibrateSize(width: Int, height: Int) {
        SPUtil.getInstance(AppApplication.instance)
            .save("second_calibrate_size", "${width}_${height}")
    }

    fun getSecondCalibrateSize(): Pair<Int, Int>? {
        try {
            val sizeStr =
                SPUtil.getInstance(AppApplication.instance).getString("second_calibrate_size", "")
            if (!TextUtils.isEmpty(sizeStr)) {
                // A value without an underscore, such as "1920", makes split[1] throw; the catch
                // then leads to a null result, as does any unparsable number.
                val split = sizeStr!!.split("_")
                return Pair(Integer.parseInt(split[0]), Integer.parseInt(split[1]))
            }
        } catch (e: Throwable) {
        }
        return null
    }

    /**
     * Stored values default to 0, so a device with no saved size only matches when the bound width
     * and height are both 0. The final correct file must also still exist.
     */
    private fun isSaveCorrectSize(): Boolean {
        val saveWidth =
            SPUtil.getInstance(AppApplication.instance)
                .getInt("${extId + deviceSNCode}_correct_width", 0)
        val saveHeight =
            SPUtil.getInstance(AppApplication.instance)
                .getInt("${extId + deviceSNCode}_correct_height", 0)
        return (saveWidth == width) && (saveHeight == height) && File(correctFilePath()).exists()
    }

    // ===============================
    // 图片校准
    // ===============================
    fun correctPicture(act: AppCompatActivity, callback: (String) -> Unit) {
        // Without a taken photo nothing can be corrected, so the callback gets an empty string.
        if (!File(takePictureFilePath()).exists()) {
            callback.invoke("")
            return
        }
        // Only D-series devices reuse an earlier result for an unchanged size; other devices
        // always run the algorithm again.
        if (isSuitableDDevice() && isSaveCorrectSize()) {
            callback.invoke(correctFilePath())
            return
        }
        doExecuteCorrect(act.lifecycleScope, takePictureFilePath(), false, resultCall = { isSuccess, bitmap ->
            if (!isSuccess) {
                callback.invoke("")
            } else {
                // The D-series path returns the corrected bitmap, which is compressed into the
                // final file here. The OpenCV path only leaves a buffer file, which is renamed
                // instead.
                if (isSuitableDDevice()) {
                    ImageUtil.compressBitmapToFile(bitmap, File(correctFilePath()))
                } else {
                    val bufferCorrectFile = File(correctBufferFilePath())
                    if (bufferCorrectFile.exists()) {
                        bufferCorrectFile.renameTo(File(correctFilePath()))
                    }
                }
                // The callback runs before the size is saved, so it already gets the final path;
                // the size is recorded only after a successful run.
                callback.invoke(correctFilePath())
                saveCorrectSize()
            }
        })
    }

    /**
     * Sends both device paths into one callback. On success the bitmap is non-null only for
     * D-series devices; the OpenCV path always reports null because its output goes to files.
     */
    fun doExecuteCorrect(
        lifecycleScope: LifecycleCoroutineScope,
        photoPath: String,
        isNeedRecognizeMaterial: Boolean,
        onShowImageCall: (Bitmap?) -> Unit = {},
        resultCall: (Boolean, Bitmap?) -> Unit,
    ) {
        if (isSuitableDDevice()) {
            doExecuteCorrectForDDevice(lifecycleScope, photoPath, onShowImageCall, onCorrectSuccess = {
                resultCall(true, it)
            }, onCorrectError = {
                resultCall(false, null)
            })
            return
        }
        doExecuteCorrectForOtherDevice(lifecycleScope, photoPath, isNeedRecognizeMaterial, onShowImageCall) {
            resultCall(it, null)
        }
    }

    /**
     * Written by both algorithm paths and cleared by clearBeforeReTakePhoto; callers can read it
     * but not set it.
     */
    var currentCorrectResult: CorrectResultInfo? = null
        private set

    /**
     * 针对其他系列的校准算法
     */
    private fun doExecuteCorrectForOtherDevice(
        lifecycleScope: LifecycleCoroutineScope,
        photoPath: String,
        isNeedRecognizeMaterial: Boolean,
        onShowImageCall: (Bitmap?) -> Unit,
        completeCall: (Boolean) -> Unit
    ) {
        lifecycleScope.launch {
            // This path has no decoded preview, so the display callback always gets null before
            // the algorithm runs.
            onShowImageCall(null)
            val resultCorrect = withContext(Dispatchers.IO) {
                // Maps extId to the integer the OpenCV call expects; any type not listed,
                // including the D1 models, gets 3.
                val materialType = when (extId) {
                    DeviceType.M1Lite.value -> {
                        0
                    }

                    DeviceType.F1.value -> {
                        1
                    }

                    DeviceType.D2.value -> {
                        2
                    }

                    else -> {
                        3
                    }
                }
                // Both buffer outputs are recreated empty before the call, so a file left by an
                // earlier run cannot be taken for this run's output.
                val bufferCorrectFile = File(correctBufferFilePath())
                if (bufferCorrectFile.exists()) {
                    bufferCorrectFile.delete()
                }
                bufferCorrectFile.createNewFile()
                val bufferCorrectFilePath = bufferCorrectFile.absolutePath

                val bufferCorrectFullFile = File(correctBufferFullFilePath())
                if (bufferCorrectFullFile.exists()) {
                    bufferCorrectFullFile.delete()
                }
                bufferCorrectFullFile.createNewFile()
                val bufferCorrectFullFilePath = bufferCorrectFullFile.absolutePath

                try {
                    val file = File(intrinsicPath.removeLocalPath())
                    XCSLog.e(TAG, "intrinsicPath is -> ${intrinsicPath.removeLocalPath()} , exist is ${file.exists()} , size is ${file.length()}")
                    XCSLog.e(TAG, GsonGetHelper.gson.toJson(points))
                    // A null points makes this throw; the catch turns it into a null result, so
                    // correction with no bound points always takes the failure branch.
                    OpenCVHelper.correctAndRecognition(
                        AppApplication.context,
                        photoPath,
                        width,
                        height,
                        points!!,
                        bufferCorrectFilePath,
                        bufferCorrectFullFilePath,
                        materialType,
                        false,
                        intrinsicPath.removeLocalPath(),
                        thicknessOffset ?: 0.0
                    )
                } catch (e: Throwable) {
                    XCSLog.e(TAG, "算法报错了")
                    e.printStackTrace()
                    null
                }
            }
            XCSLog.e(TAG, "识别算法执行成功，返回结果为：$resultCorrect , ${resultCorrect?.materialRecognitionResult}")
            // Only a non-null result with code 0 counts as success; the buffer files are then kept
            // for promotion by correctPicture or saveCorrectBufferFile.
            if (resultCorrect != null && resultCorrect.result == 0) {
                currentCorrectResult = CorrectResultInfo(true, null, resultCorrect.materialRecognitionResult)
                completeCall.invoke(true)
            } else {
                // Failure removes all buffer files, the take buffer included, while keeping any
                // material recognition result for callers.
                deleteSaveBufferPic()
                currentCorrectResult = CorrectResultInfo(false, null, resultCorrect?.materialRecognitionResult)
                completeCall.invoke(false)
            }
        }
    }

    /**
     * Removes only the final take and correct files; buffer files are left alone.
     */
    private fun deleteSavePic() {
        FileHelper.deleteFile(takePictureFilePath())
        FileHelper.deleteFile(correctFilePath())
    }

    fun deleteSaveBufferPic() {
        FileHelper.deleteFile(takePictureBufferPath())
        FileHelper.deleteFile(correctBufferFilePath())
        FileHelper.deleteFile(correctBufferFullFilePath())
    }

    /**
     * True only after the latest run succeeded and before clearBeforeReTakePhoto resets it.
     */
    fun hasCorrectResult(): Boolean {
        return currentCorrectResult?.resultFlag == true
    }

    /**
     * Returns false in every case.
     */
    fun checkNeedRecognizeMaterial(): Boolean {
        return false
    }
}
