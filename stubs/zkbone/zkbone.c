/* Stand-in for the absent native library "zkbone" behind com.zk.app.api.NativeLib: it holds no push keys
 * and answers each key with an empty string, so push registration runs without them. */
#include <jni.h>

static jstring empty(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring JNICALL Java_com_zk_app_api_NativeLib_k1(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_zk_app_api_NativeLib_a2(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_zk_app_api_NativeLib_k2(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_zk_app_api_NativeLib_a3(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_zk_app_api_NativeLib_s1(JNIEnv *env, jobject self) { return empty(env); }
