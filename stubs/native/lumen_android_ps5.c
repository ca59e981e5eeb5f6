/*
 * Stand-in for the PS5 engine library, lumen_android_ps5: not the engine. Ps5RuntimeActivity's
 * natives and the main symbol LumenAndroidPs5MainV1 over the shared engine_standin.h; the launch
 * array has thirteen slots. The render-timing snapshot reports frames and the virtual input and
 * text that arrived; with no renderer there are no readback samples.
 */
#define JNI(name) Java_it_telderex_lumenemu_spike_Ps5RuntimeActivity_##name

#include "engine_standin.h"

int LumenAndroidPs5MainV1(int argc, char **argv) {
    return engine_main(argc, argv, 13, 0);
}

JNIEXPORT jboolean JNICALL JNI(nativeAttachImeUi)(JNIEnv *env, jobject thiz) {
    attach_activity(env, thiz);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI(nativeDetachImeUi)(JNIEnv *env, jobject thiz) {
    detach_activity();
}

JNIEXPORT jstring JNICALL JNI(nativeGetRenderTimingSnapshot)(JNIEnv *env, jobject thiz) {
    char snapshot[sizeof accepted_text + 160];
    pthread_mutex_lock(&state_lock);
    snprintf(snapshot, sizeof snapshot,
            "LUMEN_PS5_RENDER_TIMING_V1 frames=%lld buttons=0x%04x axes=%d,%d,%d,%d text=%s",
            (long long) frames, buttons, axes[0], axes[1], axes[2], axes[3], accepted_text);
    pthread_mutex_unlock(&state_lock);
    return (*env)->NewStringUTF(env, snapshot);
}

JNIEXPORT jstring JNICALL JNI(nativeGetReadbackSamples)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "LUMEN_PS5_READBACK_SAMPLES_V1 count=0");
}

