/* Native half of com.evvera.android.nativeutils.NativeUtils. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_evvera_android_nativeutils_NativeUtils_nativeSupportsNEON(JNIEnv *env, jclass cls) {
#if defined(__ARM_NEON) || defined(__ARM_NEON__) || defined(__aarch64__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
