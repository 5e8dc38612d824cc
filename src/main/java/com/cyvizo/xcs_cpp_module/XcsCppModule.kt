/*
 * Declares the Kotlin side of a JNI bridge to the native xcs_cpp_module library. It covers image
 * correction, spot measurement and mark detection for the GS002, GS004, GS006, GS009 and P2
 * groups, SVG path transforms, rasterisation, nesting, and G-code, PRN and time-estimate
 * generation. Every member apart from the companion object is an external instance method with no
 * Kotlin body, so each call runs native code on the caller's thread and returns only when the
 * native function does. Inputs are mostly file paths, JSON strings and numbers. Results come back
 * as a Result object, or as a String for two methods.
 */
package com.cyvizo.xcs_cpp_module

/**
 * JNI matches each external method to a native function by package, class and method name, with
 * underscores written as _1, so renaming any of these without matching the native side breaks the
 * link.
 */
class XcsCppModule {
    /**
     * A native method that is implemented by the 'xcs_cpp_module' native library,
     * which is packaged with this application.
     */
    external fun stringFromJNI(): String

    /**
     * Takes the image as an in-memory ByteArray, which reaches native code as a jbyteArray, rather
     * than as a path; width and height travel alongside because the array itself carries only a
     * length.
     */
    external fun laserimgoptSync(
        imageData: ByteArray,
        width: Int,
        height: Int,
        configJson: String,
        materialType: String,
        laserType: String,
        materialColor: String
    ):Result

    /**
     * GS002CorrectImageSync
     *   校正原图，输出corrected_image.png, 包含校正后的图片和IRData.txt
     */
    external fun GS002CorrectImageSync(srcImagePath: String, calibJsonPath:String, dstImagePath:String): Result

    /**
     * GS002MeasureOneSpotSync
     *   读取 srcImagePath 指向的校正后的图片，全局拍摄的 IRData.txt，得到该点点火后的视觉数据用于矫正
     *   globalIRData 全局拍摄的ir数据
     */
    external fun GS002MeasureOneSpotSync(srcImagePath: String, globalIRData:String, spotX:Float,spotY:Float): Result

    /**
     * gs002AutoFocusSync
     *   获取一个图片对焦数据，urlName 包含图片和Marker.json的地址(以;分割)
     */
    external fun gs002AutoFocusSync(urlName: String): Result

    /**
     * DilateImageSync
     *   图片扩边
     */
    external fun DilateImageSync(srcImagePath: String, dilateSize:Int, dstImagePath:String): Result

    /**
     * ErodeImageSync
     *   图片缩边
     */
    external fun ErodeImageSync(srcImagePath:String, erodeSize:Int, dstImagePath:String): Result

    /**
     * RotateImageSync
     *   图片旋转
     */
    external fun RotateImageSync(srcImagePath: String, angle:Float, dstImagePath:String): Result

    /**
     * DilatePathSync
     *   svg扩边
     */
    external fun DilatePathSync(srcFile: String, dilateSize:Float, dstFile:String):Result

    /**
     * TranslatePathSync
     *   svg 平移
     */
    external fun TranslatePathSync(srcFile: String, x:Float, y:Float, dstFile:String):Result

    /**
     * RotatePathSync
     *   svg旋转 cx,cy/width,height 这两个参数是 r_degress != 0后，进行映射加的，如果zUI传递0即可
     */
    external fun RotatePathSync(srcFile: String, angle:Float, cx:Float, cy:Float, dstFile:String):Result

    /**
     * Like the neighbouring path methods, it reads srcFile and writes dstFile, with separate scale
     * factors for the two axes.
     */
    external fun ScalePathSync(srcFile: String, sx:Float, sy:Float, dstFile:String):Result

    /**
     * Takes in one call the offset of TranslatePathSync, the angle and centre of RotatePathSync
     * and the factors of ScalePathSync.
     */
    external fun TransformPathSync(srcFile: String, x:Float,y:Float,angle:Float, cx:Float, cy:Float, sx:Float, sy:Float, dstFile:String):Result

    /**
     * PreprocessPathSync 预处理 svgfile 文件, 输出处理后的svg文件地址，只是删除无用字段
     */
    external fun PreprocessPathSync(svgFile: String, linkEP:Float):Result

    /**
     * GenSurfaceSync 通过 MeasureJson高度图信息得到生成的 surface json 数据
     */
    external fun GenSurfaceSync(measureJson:String, divX:Float, divY:Float, tension:Float):Result

    /**
     * GS004CorrectImageSync
     *   校正原图，输出corrected_image.png, 包含校正后的图片和IRData.txt
     */
    external fun GS004CorrectImageSync(src_jpg: String, calib_json: String, mode:Int, dst_jpg:String): Result

    /**
     * GS004GenerateMergeImageSync
     *   生成合并图，src1 要么是本地坐标系图片，要么是全局坐标系图片上截图区域的图片，返回包含工作范围的合并图
     */
    external fun GS004GenerateMergeImageSync(src1: String, src2: String, mergeMode: Int, dst_jpg:String): Result

    /**
     * GS004MeasureLOCALSync
     *   相对于全局图，可移动的10个点中一个点的矫正参数
     */
    external fun GS004MeasureLOCALSync(src_png: String, local_ir_txt:String): Result

    /**
     * GS004MeasureGLOBALSync
     *   相对于全局图，可移动的10个点中矫正参数
     */
    external fun GS004MeasureGLOBALSync(src_png: String, global_ir_json: String, spotX:Float, spotY:Float): Result

    /**
     * Has the same single urlName argument as gs002AutoFocusSync; the lowercase gs prefix is part
     * of the name the native symbol must match.
     */
    external fun gs004AutoFocusSync(urlName: String): Result

    /**
     * GS004DetectMarkSync
     *   校正图片查找mark，返回{x:0, y:0, a:0}
     */
    external fun GS004DetectMarkSync(filename: String, mark_w: Float, mark_h: Float, roi_mn_x: Float, roi_mx_x: Float, roi_mn_y: Float, roi_mx_y:Float): Result

    /**
     * GS006CorrectImageSync
     *   校正原图，输出corrected_image.png, 包含校正后的图片和IRData.txt
     */
    external fun GS006CorrectImageSync(src_jpg: String, calib_json: String, thick:Float, sub_x:Float, sub_y:Float, sub_w:Float, sub_h:Float, dst_jpg:String): Result

    /**
     * GS006MeasureLOCALSync
     *   相对于全局图，可移动的10个点中一个点的矫正参数
     */
    external fun GS006MeasureLOCALSync(src_png: String, local_ir_txt:String): Result

    /**
     * GS006MeasureGLOBALSync
     *   相对于全局图，可移动的10个点中矫正参数
     */
    external fun GS006MeasureGLOBALSync(src_png: String, global_ir_json: String, spotX:Float, spotY:Float): Result

    external fun gs006AutoFocusSync(urlName: String): Result

    /**
     * Selects its settings by the name prnConfigName rather than by a file path.
     */
    external fun GeneratePrnFile(inputPath: String, prnConfigName: String, outputPath: String): Result

    /**
     * svgToPngSync
     *   返回 result.isSuccess，result.msg为生成的png路径
     */
    external fun svgToPngSync(svgFilename: String, resolution:Float, pngFilename: String): Result

    /**
     * Works like svgToPngSync, but reads a JSON file instead of one SVG and takes a directory, not
     * a file name, for output.
     */
    external fun svgsJsonToPngSync(jsonPath: String, resolution:Float, pngDir: String): Result

    /**
     * Both List parameters reach native code as java.util.List objects, not arrays, so the native
     * side must walk them through JNI calls; allowRotate arrives as a jboolean.
     */
    external fun DtfNestingSync(imagePaths: List<String>, canvasWidth:Int,canvasHeight:Int,padding:Int,allowRotate:Boolean,outputDir:String,outputPaths:List<String>): Result

    external fun GetOpenPathNumSync(svgFile: String, linkDistance:Float): Result

    /**
     * checkBreakPointCreate 将 inputdir 作为输入添加到jsonFileName生成断点续打脚本
     */
    external fun checkBreakPointCreate(inputDir: String, jsonFileName: String): Result

    /**
     * Takes an input directory and a manifest name and writes one output file; genSliceGCodeSync
     * omits the manifest, and M1LiteGenGCodeSync adds a toolType and a preview path.
     */
    external fun genGCodeSync(inputDir: String, outputFile: String, manifestName:String): Result

    /**
     * settingType, toolType and motionVersion pass through as plain Ints with no Kotlin-side range
     * check.
     */
    external fun GCodeTimeEstimateSync(gcodePathOC: String, settingType:Int, toolType:Int, settingsFileName:String, motionVersion:Int): Result

    external fun genSliceGCodeSync(inputDir: String, outputFile: String): Result

    external fun M1LiteGenGCodeSync(toolType: Int, inputDir: String, outputFile: String, manifestName: String, preview_path: String): Result

    /**
     * Both surface methods take a surfaceJson string, the kind of data GenSurfaceSync is
     * documented to return.
     */
    external fun GenSurfacePathGCodeSync(surfaceJson:String, svgFilename:String, offsetx:Float, offsety:Float, rotate_angle:Float, svg_merge_size:Float, gcodePath:String): Result

    external fun GenSurfaceImageGCodeSync(surfaceJson:String, imageFilename:String, rectX:Float, rectY:Float, rectW:Float, rectH:Float, linesPerCM:Float, rotate_angle:Float, svg_merge_size:Float, svg_spot_size:Float, target_depth:Float, target_feed_bound:Float, gcodePath:String): Result

    external fun inkJetGCodeSync(inputDir: String, outputDir: String, manifestName:String): Result

    external fun inkJetMbdSync(inputDir: String, outputDir: String, manifestName:String): Result

    /**
     * p2LocalMeasureOneSpot
     * 局部高度图中获取局部矫正参数X Y
     */
    external fun P2LocalMeasureOneSpotSync(srcImagePath: String, irDataPath:String, calibJsonPath: String):Result

    /**
     * p2LocalCorrectImage 先有视觉获取局部图片
     */
    external fun P2LocalCorrectImageSync(srcImagePath: String, dstImagePath:String, thick:Float, calibJsonPath:String):Result


    /**
     * p2GlobalMeasureOneSpot 全局高度图中获取全局矫正参数X Y
     */
    external fun P2GlobalMeasureOneSpotSync(srcImagePath: String, irDataPath:String, calibJsonPath:String):Result


    /**
     * p2GlobalCorrectImage 校正全局图片
     */
    external fun P2GlobalCorrectImageSync(srcImagePath: String, dstImagePath:String, thick: Float, calibJsonPath: String):Result

    /**
     * generate_correct_image 废弃
     */
    external fun generate_correct_image(src_png: String, calib_json:String, dst_png:String):String

    external fun printMatch(srcImagePath: String): Result

    /**
     * The two SmartCard image calls below each take an output corrected_image_url, while this one
     * takes a single parameter string.
     */
    external fun SmartCardRecognitionGenGCodeSync(process_params_data:String): Result

    external fun SmartCardRecognitionQrCodeSync(src_png:String, calib_data:String, corrected_image_url:String): Result

    external fun SmartCardRecognitionCorrectImageSync(image_url:String, calib_url:String, corrected_image_url:String): Result

    /**
     * GS009DetectMarkSync
     *   相对于全局图，返回mark点的xy，加工组件置于真空平台左上角
     */
    external fun GS009DetectMarkSync(filename: String, mark_w: Float, mark_h: Float, roi_mn_x: Float, roi_mx_x: Float, roi_mn_y: Float, roi_mx_y:Float): Result

    external fun GS009CorrectImageSync(src_jpg: String, calib_json: String, mode:Int, dst_jpg:String): Result

    /**
     * This method and RunImageMatchingSync take all their input through one JSON file path.
     */
    external fun ImageRecognitionSync(jsonPath: String): Result

    external fun RunImageMatchingSync(jsonPath: String): Result

    /**
     * Takes no arguments, so what it acts on is decided entirely by state held inside the native
     * library.
     */
    external fun terminateDTFileProcess(): Result

    /**
     * calib_action is a plain string selector, and onnx_path points to a model file passed through
     * to native code.
     */
    external fun GetDtfCameraCalibResultSync(calib_action: String, img_path: String, onnx_path: String): Result

    /**
     * Kotlin compiles this initializer into the static initializer of XcsCppModule, so the library
     * loads when the class is first initialised, before any instance can call an external method.
     */
    companion object {
        // Loads the 'xcs_cpp_module' library when the class is first used.
        init {
            // On Android this loads libxcs_cpp_module.so and throws UnsatisfiedLinkError if the
            // library cannot be loaded, which fails class initialisation.
            System.loadLibrary("xcs_cpp_module")
        }
    }
}
