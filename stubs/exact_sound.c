/*
 * Stand-in for the exact_sound engine library, the native mixer behind dev.exact.canvas.SoundNative.
 * It is not the mixer: each entry point returns the plainest value of its type (0, false, an empty
 * array) and does nothing else, except open, which gives track 1, and resume, which keeps the
 * track, so that SoundOutput runs past opening as it does on a device.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_dev_exact_canvas_SoundNative_close(JNIEnv *env, jclass cls, jlong handle) {}

JNIEXPORT jdoubleArray JNICALL Java_dev_exact_canvas_SoundNative_counts(JNIEnv *env, jclass cls, jlong handle) {
  return (*env)->NewDoubleArray(env, 0);
}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_SoundNative_op(JNIEnv *env, jclass cls, jlong handle, jint code,
    jlong voice, jint mode, jdouble time, jfloat gain, jfloat pan, jfloat rate, jdouble length) {
  return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_dev_exact_canvas_SoundNative_open(JNIEnv *env, jclass cls, jobjectArray paths,
    jint usage, jint content, jbooleanArray flags) {
  return 1;
}

JNIEXPORT void JNICALL Java_dev_exact_canvas_SoundNative_pause(JNIEnv *env, jclass cls, jlong handle) {}

JNIEXPORT jboolean JNICALL Java_dev_exact_canvas_SoundNative_resume(JNIEnv *env, jclass cls, jlong handle,
    jobjectArray paths, jint usage, jint content, jbooleanArray flags) {
  return JNI_TRUE;
}
