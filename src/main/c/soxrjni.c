/*
 * Native half of com.evvera.android.resampler.Resampler: 16-bit interleaved PCM resampling over
 * libsoxr. The soxr_t lives in the object's soxrPtr field.
 */
#include <jni.h>
#include <soxr.h>
#include <stdint.h>

static jfieldID ptrField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "soxrPtr", "J");
}

static int channelsOf(JNIEnv *env, jobject self) {
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "channels", "I"));
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

JNIEXPORT void JNICALL Java_com_evvera_android_resampler_Resampler_doOpen(JNIEnv *env, jobject self, jint inputRate, jint outputRate, jint channels) {
    soxr_error_t error;
    soxr_io_spec_t io = soxr_io_spec(SOXR_INT16_I, SOXR_INT16_I);
    soxr_quality_spec_t quality = soxr_quality_spec(SOXR_HQ, 0);
    soxr_t soxr = soxr_create(inputRate, outputRate, channels, &error, &io, &quality, NULL);
    if (error) {
        throwNew(env, "java/lang/Exception", error);
        return;
    }
    (*env)->SetLongField(env, self, ptrField(env, self), (jlong) (intptr_t) soxr);
}

JNIEXPORT void JNICALL Java_com_evvera_android_resampler_Resampler_close(JNIEnv *env, jobject self) {
    jfieldID field = ptrField(env, self);
    soxr_t soxr = (soxr_t) (intptr_t) (*env)->GetLongField(env, self, field);
    if (soxr)
        soxr_delete(soxr);
    (*env)->SetLongField(env, self, field, 0);
}

/* A null input ends the input: what soxr still holds is given out. Returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_evvera_android_resampler_Resampler_process(JNIEnv *env, jobject self, jbyteArray input, jint inputLength, jbyteArray output) {
    soxr_t soxr = (soxr_t) (intptr_t) (*env)->GetLongField(env, self, ptrField(env, self));
    if (!soxr) {
        throwNew(env, "java/io/IOException", "resampler not open");
        return -1;
    }
    size_t frameBytes = 2 * channelsOf(env, self);
    jbyte *in = input ? (*env)->GetByteArrayElements(env, input, NULL) : NULL;
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    size_t inputDone = 0, outputDone = 0;
    soxr_error_t error = soxr_process(soxr, in, in ? inputLength / frameBytes : 0, &inputDone,
                                      out, (*env)->GetArrayLength(env, output) / frameBytes, &outputDone);
    if (in)
        (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    if (error) {
        throwNew(env, "java/io/IOException", error);
        return -1;
    }
    return (jint) (outputDone * frameBytes);
}
