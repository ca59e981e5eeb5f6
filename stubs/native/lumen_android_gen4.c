/*
 * Stand-in for the PS4 engine library, lumen_android_gen4: not the engine. RuntimeActivity's
 * natives and the main symbol LumenAndroidGen4MainV1 over the shared engine_standin.h; the
 * launch array has ten slots, eleven for the bundled benchmark.
 */
#define JNI(name) Java_it_telderex_lumenemu_spike_RuntimeActivity_##name

#include "engine_standin.h"

int LumenAndroidGen4MainV1(int argc, char **argv) {
    return engine_main(argc, argv, 10, 1);
}

JNIEXPORT void JNICALL JNI(nativeAttachRuntimeUi)(JNIEnv *env, jobject thiz) {
    attach_activity(env, thiz);
}

JNIEXPORT void JNICALL JNI(nativeDetachRuntimeUi)(JNIEnv *env, jobject thiz) {
    detach_activity();
}

JNIEXPORT jboolean JNICALL JNI(nativeRequestExit)(JNIEnv *env, jobject thiz) {
    return request_exit();
}

JNIEXPORT jlong JNICALL JNI(nativeGetGuestFlipCount)(JNIEnv *env, jobject thiz) {
    return frames;
}

JNIEXPORT jstring JNICALL JNI(nativeGetSucciBenchmarkStatus)(JNIEnv *env, jobject thiz) {
    return benchmark_status_json(env);
}

JNIEXPORT void JNICALL JNI(nativeCancelSucciBenchmark)(JNIEnv *env, jobject thiz) {
    cancel_benchmark();
}

JNIEXPORT void JNICALL JNI(nativeSetSucciDemoActive)(JNIEnv *env, jobject thiz, jboolean active) {
    set_demo_active(active);
}
