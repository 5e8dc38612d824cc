/*
 * STAND-IN for libxcs_cpp_module.so, the native engine behind
 * com.cyvizo.xcs_cpp_module.XcsCppModule (G-code generation and time estimates, SVG path
 * operations, device image correction and measurement, nesting, PRN output, recognition). The real
 * engine is not part of this project and can't be had. This library only lets
 * System.loadLibrary("xcs_cpp_module") succeed and makes every native call answer plainly that the
 * engine is absent: a com.cyvizo.xcs_cpp_module.Result with code -1, no data and a message saying
 * so (an empty string where the call answers a String). It does no work and fakes no success.
 */
#include <jni.h>

#define ENGINE_ABSENT "libxcs_cpp_module stand-in: the native engine is absent"

static jobject engine_absent(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "com/cyvizo/xcs_cpp_module/Result");
    if (cls == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/util/Map;Ljava/lang/String;)V");
    if (init == NULL) return NULL;
    return (*env)->NewObject(env, cls, init, -1, NULL, (*env)->NewStringUTF(env, ENGINE_ABSENT));
}

JNIEXPORT jstring JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, ENGINE_ABSENT);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_laserimgoptSync(JNIEnv *env, jobject thiz, jbyteArray imageData, jint width, jint height, jstring configJson, jstring materialType, jstring laserType, jstring materialColor) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS002CorrectImageSync(JNIEnv *env, jobject thiz, jstring srcImagePath, jstring calibJsonPath, jstring dstImagePath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS002MeasureOneSpotSync(JNIEnv *env, jobject thiz, jstring srcImagePath, jstring globalIRData, jfloat spotX, jfloat spotY) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_gs002AutoFocusSync(JNIEnv *env, jobject thiz, jstring urlName) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_DilateImageSync(JNIEnv *env, jobject thiz, jstring srcImagePath, jint dilateSize, jstring dstImagePath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_ErodeImageSync(JNIEnv *env, jobject thiz, jstring srcImagePath, jint erodeSize, jstring dstImagePath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_RotateImageSync(JNIEnv *env, jobject thiz, jstring srcImagePath, jfloat angle, jstring dstImagePath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_DilatePathSync(JNIEnv *env, jobject thiz, jstring srcFile, jfloat dilateSize, jstring dstFile) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_TranslatePathSync(JNIEnv *env, jobject thiz, jstring srcFile, jfloat x, jfloat y, jstring dstFile) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_RotatePathSync(JNIEnv *env, jobject thiz, jstring srcFile, jfloat angle, jfloat cx, jfloat cy, jstring dstFile) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_ScalePathSync(JNIEnv *env, jobject thiz, jstring srcFile, jfloat sx, jfloat sy, jstring dstFile) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_TransformPathSync(JNIEnv *env, jobject thiz, jstring srcFile, jfloat x, jfloat y, jfloat angle, jfloat cx, jfloat cy, jfloat sx, jfloat sy, jstring dstFile) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_PreprocessPathSync(JNIEnv *env, jobject thiz, jstring svgFile, jfloat linkEP) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GenSurfaceSync(JNIEnv *env, jobject thiz, jstring measureJson, jfloat divX, jfloat divY, jfloat tension) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS004CorrectImageSync(JNIEnv *env, jobject thiz, jstring src_jpg, jstring calib_json, jint mode, jstring dst_jpg) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS004GenerateMergeImageSync(JNIEnv *env, jobject thiz, jstring src1, jstring src2, jint mergeMode, jstring dst_jpg) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS004MeasureLOCALSync(JNIEnv *env, jobject thiz, jstring src_png, jstring local_ir_txt) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS004MeasureGLOBALSync(JNIEnv *env, jobject thiz, jstring src_png, jstring global_ir_json, jfloat spotX, jfloat spotY) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_gs004AutoFocusSync(JNIEnv *env, jobject thiz, jstring urlName) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS004DetectMarkSync(JNIEnv *env, jobject thiz, jstring filename, jfloat mark_w, jfloat mark_h, jfloat roi_mn_x, jfloat roi_mx_x, jfloat roi_mn_y, jfloat roi_mx_y) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS006CorrectImageSync(JNIEnv *env, jobject thiz, jstring src_jpg, jstring calib_json, jfloat thick, jfloat sub_x, jfloat sub_y, jfloat sub_w, jfloat sub_h, jstring dst_jpg) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS006MeasureLOCALSync(JNIEnv *env, jobject thiz, jstring src_png, jstring local_ir_txt) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS006MeasureGLOBALSync(JNIEnv *env, jobject thiz, jstring src_png, jstring global_ir_json, jfloat spotX, jfloat spotY) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_gs006AutoFocusSync(JNIEnv *env, jobject thiz, jstring urlName) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GeneratePrnFile(JNIEnv *env, jobject thiz, jstring inputPath, jstring prnConfigName, jstring outputPath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_svgToPngSync(JNIEnv *env, jobject thiz, jstring svgFilename, jfloat resolution, jstring pngFilename) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_svgsJsonToPngSync(JNIEnv *env, jobject thiz, jstring jsonPath, jfloat resolution, jstring pngDir) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_DtfNestingSync(JNIEnv *env, jobject thiz, jobject imagePaths, jint canvasWidth, jint canvasHeight, jint padding, jboolean allowRotate, jstring outputDir, jobject outputPaths) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GetOpenPathNumSync(JNIEnv *env, jobject thiz, jstring svgFile, jfloat linkDistance) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_checkBreakPointCreate(JNIEnv *env, jobject thiz, jstring inputDir, jstring jsonFileName) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_genGCodeSync(JNIEnv *env, jobject thiz, jstring inputDir, jstring outputFile, jstring manifestName) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GCodeTimeEstimateSync(JNIEnv *env, jobject thiz, jstring gcodePathOC, jint settingType, jint toolType, jstring settingsFileName, jint motionVersion) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_genSliceGCodeSync(JNIEnv *env, jobject thiz, jstring inputDir, jstring outputFile) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_M1LiteGenGCodeSync(JNIEnv *env, jobject thiz, jint toolType, jstring inputDir, jstring outputFile, jstring manifestName, jstring preview_path) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GenSurfacePathGCodeSync(JNIEnv *env, jobject thiz, jstring surfaceJson, jstring svgFilename, jfloat offsetx, jfloat offsety, jfloat rotate_angle, jfloat svg_merge_size, jstring gcodePath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GenSurfaceImageGCodeSync(JNIEnv *env, jobject thiz, jstring surfaceJson, jstring imageFilename, jfloat rectX, jfloat rectY, jfloat rectW, jfloat rectH, jfloat linesPerCM, jfloat rotate_angle, jfloat svg_merge_size, jfloat svg_spot_size, jfloat target_depth, jfloat target_feed_bound, jstring gcodePath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_inkJetGCodeSync(JNIEnv *env, jobject thiz, jstring inputDir, jstring outputDir, jstring manifestName) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_inkJetMbdSync(JNIEnv *env, jobject thiz, jstring inputDir, jstring outputDir, jstring manifestName) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_P2LocalMeasureOneSpotSync(JNIEnv *env, jobject thiz, jstring srcImagePath, jstring irDataPath, jstring calibJsonPath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_P2LocalCorrectImageSync(JNIEnv *env, jobject thiz, jstring srcImagePath, jstring dstImagePath, jfloat thick, jstring calibJsonPath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_P2GlobalMeasureOneSpotSync(JNIEnv *env, jobject thiz, jstring srcImagePath, jstring irDataPath, jstring calibJsonPath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_P2GlobalCorrectImageSync(JNIEnv *env, jobject thiz, jstring srcImagePath, jstring dstImagePath, jfloat thick, jstring calibJsonPath) {
    return engine_absent(env);
}

JNIEXPORT jstring JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_generate_1correct_1image(JNIEnv *env, jobject thiz, jstring src_png, jstring calib_json, jstring dst_png) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_printMatch(JNIEnv *env, jobject thiz, jstring srcImagePath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_SmartCardRecognitionGenGCodeSync(JNIEnv *env, jobject thiz, jstring process_params_data) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_SmartCardRecognitionQrCodeSync(JNIEnv *env, jobject thiz, jstring src_png, jstring calib_data, jstring corrected_image_url) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_SmartCardRecognitionCorrectImageSync(JNIEnv *env, jobject thiz, jstring image_url, jstring calib_url, jstring corrected_image_url) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS009DetectMarkSync(JNIEnv *env, jobject thiz, jstring filename, jfloat mark_w, jfloat mark_h, jfloat roi_mn_x, jfloat roi_mx_x, jfloat roi_mn_y, jfloat roi_mx_y) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GS009CorrectImageSync(JNIEnv *env, jobject thiz, jstring src_jpg, jstring calib_json, jint mode, jstring dst_jpg) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_ImageRecognitionSync(JNIEnv *env, jobject thiz, jstring jsonPath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_RunImageMatchingSync(JNIEnv *env, jobject thiz, jstring jsonPath) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_terminateDTFileProcess(JNIEnv *env, jobject thiz) {
    return engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_xcs_1cpp_1module_XcsCppModule_GetDtfCameraCalibResultSync(JNIEnv *env, jobject thiz, jstring calib_action, jstring img_path, jstring onnx_path) {
    return engine_absent(env);
}
