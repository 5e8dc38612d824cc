/*
 * STAND-IN for libwasm.so, the native image engine behind com.cyvizo.wasm.NativeLib (image
 * correction, calibration, slicing, G-code points, material recognition). The real engine is not
 * part of this project and can't be had. This library only lets System.loadLibrary("wasm") succeed
 * and makes every native call answer plainly that the engine is absent, in the form the Kotlin
 * callers treat as failure: null for pictures and results, false, -1, an empty calibration string,
 * OpenCVHelper's own "nothing recognised" result, and an UnsupportedOperationException for the calls
 * that have no way to report failure (no return value, or a result the callers never check).
 * It does no image work and fakes no success.
 */
#include <jni.h>

#define ENGINE_ABSENT "libwasm stand-in: the native image engine is absent"

static void engine_absent(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, ENGINE_ABSENT);
}

JNIEXPORT jstring JNICALL
Java_com_cyvizo_wasm_NativeLib_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, ENGINE_ABSENT);
}

JNIEXPORT void JNICALL
Java_com_cyvizo_wasm_NativeLib_sliceImage(JNIEnv *env, jobject thiz, jint sliceNumber, jstring imagePath, jstring outPutDir, jstring fileName) {
    engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_wasm_NativeLib_correctLocation(JNIEnv *env, jobject thiz, jobject bitmap, jint w, jint h, jint sceneW, jint sceneH, jfloat minWidth, jfloat minHeight) {
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_cyvizo_wasm_NativeLib_resize(JNIEnv *env, jobject thiz, jstring imgPath, jstring destPath, jint destWidth, jint destHeight, jint bitmapDegree) {
    engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_wasm_NativeLib_applySecondCalib(JNIEnv *env, jobject thiz, jobject bitmap, jint width, jint height, jstring point) {
    engine_absent(env);
    return NULL;
}

JNIEXPORT jint JNICALL
Java_com_cyvizo_wasm_NativeLib_calDataWithMode(JNIEnv *env, jobject thiz, jstring mode, jbyteArray grayArray, jint width, jint height, jint threshold, jstring destPath) {
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_cyvizo_wasm_NativeLib_genGcodeToPoints(JNIEnv *env, jobject thiz, jstring gCodeFile, jstring pointsDir) {
    return -1;
}

JNIEXPORT jdouble JNICALL
Java_com_cyvizo_wasm_NativeLib_calcuProcTimeFile(JNIEnv *env, jobject thiz, jstring path) {
    return -1.0;
}

JNIEXPORT void JNICALL
Java_com_cyvizo_wasm_NativeLib_parseXcs2CanvasData(JNIEnv *env, jobject thiz, jstring xcsPath, jstring canvasDataPath, jstring outputDir) {
    engine_absent(env);
}

JNIEXPORT jboolean JNICALL
Java_com_cyvizo_wasm_NativeLib_bitmapToGray(JNIEnv *env, jobject thiz, jbyteArray data, jint length, jstring destPath, jstring alphaPath) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_cyvizo_wasm_NativeLib_bitmapResize(JNIEnv *env, jobject thiz, jbyteArray data, jfloat src_width, jfloat src_height, jfloat dst_width, jfloat dst_height, jstring destFilePath) {
    return -1;
}

JNIEXPORT void JNICALL
Java_com_cyvizo_wasm_NativeLib_bitmapGrayDataToImg(JNIEnv *env, jobject thiz, jstring inputPath, jint destWeight, jint destHeight, jstring outputPath, jstring alphaPath) {
    engine_absent(env);
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_wasm_NativeLib_callRecognition(JNIEnv *env, jobject thiz, jstring imgPath, jstring onnxModelPath) {
    /* OpenCVHelper.callRecognition's own answer when recognition can't run: (0, 0, "", -1) */
    jclass cls = (*env)->FindClass(env, "com/cyvizo/wasm/models/MaterialRecognitionResult");
    if (cls == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IILjava/lang/String;I)V");
    if (init == NULL) return NULL;
    return (*env)->NewObject(env, cls, init, 0, 0, (*env)->NewStringUTF(env, ""), -1);
}

JNIEXPORT jstring JNICALL
Java_com_cyvizo_wasm_NativeLib_calibration(JNIEnv *env, jobject thiz, jstring imgPath, jstring onnxModelPath, jstring exeDir) {
    /* OpenCVHelper.calibration answers "" when calibration can't run */
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_wasm_NativeLib_correctAndRecognition(JNIEnv *env, jobject thiz, jobject parameter, jstring correctImagePath, jstring fullImagePath) {
    return NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_cyvizo_wasm_NativeLib_cropCanvasElementsWithMaskFromJson(JNIEnv *env, jobject thiz, jstring configJsonFile, jstring previewOutputFile, jstring outputInfoJsonFile) {
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_wasm_NativeLib_correctP1(JNIEnv *env, jobject thiz, jobject bitmap, jstring jpoints, jfloat thick, jfloat cx, jfloat cy) {
    return NULL;
}

JNIEXPORT jobject JNICALL
Java_com_cyvizo_wasm_NativeLib_correctM1(JNIEnv *env, jobject thiz, jobject bitmap, jstring jpoints, jfloat thick) {
    return NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_cyvizo_wasm_NativeLib_cropBitmapWithMaskFromJson(JNIEnv *env, jobject thiz, jstring configJsonFile, jstring outputInfoJsonFile) {
    return JNI_FALSE;
}
