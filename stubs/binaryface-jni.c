/*
 * Stand-in for the native renderer libraries "binaryface" and "binaryface-jni", which cannot be
 * had. The build makes both from this file; Scene's natives are looked up in the second.
 * Each Scene function does nothing: no scene is drawn.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_lorrilin_cskar_Scene_initAssetManager(JNIEnv *env, jclass cls, jobject assetManager) {}
JNIEXPORT void JNICALL Java_com_lorrilin_cskar_Scene_selectScene(JNIEnv *env, jclass cls, jstring sceneName) {}
JNIEXPORT void JNICALL Java_com_lorrilin_cskar_Scene_init(JNIEnv *env, jclass cls, jint cntxt, jint session, jint numFeaturePoints) {}
JNIEXPORT void JNICALL Java_com_lorrilin_cskar_Scene_setSource(JNIEnv *env, jclass cls, jobject yBuffer, jobject vuBuffer, jint imageWidth, jint imageHeight, jint positionType) {}
JNIEXPORT void JNICALL Java_com_lorrilin_cskar_Scene_setDest(JNIEnv *env, jclass cls, jint viewWidth, jint viewHeight, jint positionType, jint flipHorizontally) {}
JNIEXPORT void JNICALL Java_com_lorrilin_cskar_Scene_render(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_lorrilin_cskar_Scene_releaseScene(JNIEnv *env, jclass cls) {}
