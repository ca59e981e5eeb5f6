/*
 * Shared body of the engine stand-ins (lumen_android_gen4, lumen_android_ps5): not the engine.
 * Nothing is emulated or drawn. The main function checks its launch arguments, reports progress
 * and input readiness to the activity, then counts presented frames every 10 ms until exit is
 * requested or the activity detaches. It keeps the virtual input it is sent, asks for text when
 * the touchpad button is pressed and keeps the accepted text, and in the bundled benchmark runs a
 * warm-up and a measured phase after the cross button is pressed in the benchmark's menu.
 * The including file defines JNI(name) as its activity's JNI function name.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define BUTTON_CROSS 4
#define BUTTON_TOUCHPAD 15
#define WARMUP_FRAMES 50
#define MEASURED_FRAMES 150
#define TEXT_LIMIT 2048

enum { STATUS_MENU, STATUS_WARMUP, STATUS_MEASURING, STATUS_COMPLETE };
static const char *const STATUS_NAMES[] = {"menu", "warmup", "measuring", "complete"};

static JavaVM *vm;
static jobject activity;
static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int attached, exit_requested, running;
static volatile jlong frames;
static int buttons;
static int axes[4] = {128, 128, 128, 128};
static jlong dialog_id, dialog_counter;
static int dialog_limit;
static char accepted_text[TEXT_LIMIT * 3 + 1];
static int benchmark, demo_active, benchmark_status, status_frames;
static double measured_fps;
static struct timespec measure_start;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *loaded, void *reserved) {
    vm = loaded;
    return JNI_VERSION_1_6;
}

static JNIEnv *current_env(void) {
    JNIEnv *env = NULL;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    return env;
}

/* Calls a void method of the activity; a method that this activity lacks is skipped. */
static void call_activity(JNIEnv *env, const char *name, const char *signature, ...) {
    if (!attached || activity == NULL) return;
    jclass type = (*env)->GetObjectClass(env, activity);
    jmethodID method = (*env)->GetMethodID(env, type, name, signature);
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    va_list arguments;
    va_start(arguments, signature);
    (*env)->CallVoidMethodV(env, activity, method, arguments);
    va_end(arguments);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

static void progress(JNIEnv *env, int tenths, const char *status) {
    jstring text = (*env)->NewStringUTF(env, status);
    call_activity(env, "onNativeRuntimeProgress", "(ILjava/lang/String;)V", tenths, text);
    (*env)->DeleteLocalRef(env, text);
}

static void session_failure(JNIEnv *env, const char *message) {
    fprintf(stderr, "engine stand-in: %s\n", message);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) strlen(message));
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) strlen(message), (const jbyte *) message);
    call_activity(env, "onNativeSessionFailure", "([BZLjava/lang/String;)V", bytes, JNI_FALSE,
            NULL);
}

static void attach_activity(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&state_lock);
    if (activity != NULL) (*env)->DeleteGlobalRef(env, activity);
    activity = (*env)->NewGlobalRef(env, thiz);
    exit_requested = 0;
    attached = 1;
    pthread_mutex_unlock(&state_lock);
}

/* The activity reference stays until the next attach, so a main loop ending now can still read it. */
static void detach_activity(void) {
    attached = 0;
}

static jboolean request_exit(void) {
    if (!attached) return JNI_FALSE;
    exit_requested = 1;
    return JNI_TRUE;
}

static double seconds_since(const struct timespec *start) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (double) (now.tv_sec - start->tv_sec) + (now.tv_nsec - start->tv_nsec) / 1e9;
}

/* Opens a text dialog through the activity for the next dialog id. */
static void request_text(JNIEnv *env) {
    pthread_mutex_lock(&state_lock);
    jlong id = dialog_id = ++dialog_counter;
    dialog_limit = 64;
    pthread_mutex_unlock(&state_lock);
    jstring empty = (*env)->NewStringUTF(env, "");
    jstring label = (*env)->NewStringUTF(env, "Text entry");
    call_activity(env, "onNativeImeDialog",
            "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIII)V",
            id, empty, label, empty, 0, 64, 0, 0, 0);
}

static void virtual_button(JNIEnv *env, jint id, jboolean pressed) {
    int ask = 0;
    pthread_mutex_lock(&state_lock);
    if (id >= 0 && id < 32) {
        if (pressed) buttons |= 1 << id; else buttons &= ~(1 << id);
    }
    if (pressed && id == BUTTON_CROSS && benchmark && demo_active
            && benchmark_status == STATUS_MENU) {
        benchmark_status = STATUS_WARMUP;
        status_frames = 0;
    }
    ask = pressed && id == BUTTON_TOUCHPAD;
    pthread_mutex_unlock(&state_lock);
    if (ask) request_text(env);
}

static void virtual_axis(jint id, jint value) {
    pthread_mutex_lock(&state_lock);
    if (id >= 0 && id < 4) axes[id] = value;
    pthread_mutex_unlock(&state_lock);
}

static void reset_controller(void) {
    pthread_mutex_lock(&state_lock);
    buttons = 0;
    for (int axis = 0; axis < 4; axis++) axes[axis] = 128;
    pthread_mutex_unlock(&state_lock);
}

/* True when id is the open dialog and text fits its limit in UTF-16 units. */
static int dialog_accepts(JNIEnv *env, jlong id, jstring text) {
    return id != 0 && id == dialog_id && text != NULL
            && (*env)->GetStringLength(env, text) <= dialog_limit;
}

static jboolean ime_update(JNIEnv *env, jlong id, jstring text) {
    pthread_mutex_lock(&state_lock);
    jboolean ok = dialog_accepts(env, id, text) ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&state_lock);
    return ok;
}

static jboolean ime_accept(JNIEnv *env, jlong id, jstring text) {
    pthread_mutex_lock(&state_lock);
    jboolean ok = JNI_FALSE;
    if (dialog_accepts(env, id, text)) {
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        snprintf(accepted_text, sizeof accepted_text, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
        dialog_id = 0;
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&state_lock);
    if (ok) {
        char status[sizeof accepted_text + 32];
        snprintf(status, sizeof status, "Running · text: %s", accepted_text);
        progress(env, 1000, status);
    }
    return ok;
}

static void ime_cancel(jlong id) {
    pthread_mutex_lock(&state_lock);
    if (id == dialog_id) dialog_id = 0;
    pthread_mutex_unlock(&state_lock);
}

/* Moves the benchmark one frame on: warm-up, then a measured phase, then the result. */
static void benchmark_frame(void) {
    pthread_mutex_lock(&state_lock);
    if (benchmark_status == STATUS_WARMUP && ++status_frames >= WARMUP_FRAMES) {
        benchmark_status = STATUS_MEASURING;
        status_frames = 0;
        clock_gettime(CLOCK_MONOTONIC, &measure_start);
    } else if (benchmark_status == STATUS_MEASURING && ++status_frames >= MEASURED_FRAMES) {
        benchmark_status = STATUS_COMPLETE;
        measured_fps = MEASURED_FRAMES / seconds_since(&measure_start);
    }
    pthread_mutex_unlock(&state_lock);
}

static jstring benchmark_status_json(JNIEnv *env) {
    char json[128];
    pthread_mutex_lock(&state_lock);
    if (benchmark_status == STATUS_COMPLETE) {
        snprintf(json, sizeof json, "{\"status\":\"complete\",\"averageFps\":%.1f}", measured_fps);
    } else {
        snprintf(json, sizeof json, "{\"status\":\"%s\"}", STATUS_NAMES[benchmark_status]);
    }
    pthread_mutex_unlock(&state_lock);
    return (*env)->NewStringUTF(env, json);
}

static void set_demo_active(jboolean active) {
    demo_active = active;
}

static void cancel_benchmark(void) {
    pthread_mutex_lock(&state_lock);
    benchmark_status = STATUS_MENU;
    status_frames = 0;
    pthread_mutex_unlock(&state_lock);
}

/*
 * argc must be expected_argc, or one more with "succi-demo-v2" last where benchmark_allowed; the
 * game folder, the first argument, must hold a regular eboot.bin.
 */
static int engine_main(int argc, char **argv, int expected_argc, int benchmark_allowed) {
    running = 1;
    for (int waited = 0; !attached && waited < 2000; waited++) usleep(5000);
    JNIEnv *env = current_env();
    if (!attached || env == NULL) {
        running = 0;
        return 2;
    }
    frames = 0;
    reset_controller();
    benchmark = benchmark_allowed && argc == expected_argc + 1
            && strcmp(argv[expected_argc], "succi-demo-v2") == 0;
    benchmark_status = STATUS_MENU;
    char message[256];
    struct stat eboot;
    if (argc != expected_argc && !benchmark) {
        snprintf(message, sizeof message,
                "The runtime received %d launch arguments instead of %d.", argc, expected_argc);
        session_failure(env, message);
        running = 0;
        return 1;
    }
    snprintf(message, sizeof message, "%s/eboot.bin", argv[0]);
    if (stat(message, &eboot) != 0 || !S_ISREG(eboot.st_mode)) {
        session_failure(env, "The game's eboot.bin could not be opened.");
        running = 0;
        return 1;
    }
    progress(env, 0, "Loading game");
    progress(env, 500, "Preparing");
    call_activity(env, "onNativeRuntimeInputReady", "(Z)V", JNI_TRUE);
    progress(env, 1000, "Running");
    while (attached && !exit_requested) {
        usleep(10000);
        frames++;
        call_activity(env, "onNativePresentedFrame", "(J)V", frames);
        benchmark_frame();
    }
    call_activity(env, "onNativeRuntimeInputReady", "(Z)V", JNI_FALSE);
    running = 0;
    return 0;
}

/* The natives that both runtime activities declare alike; JNI names the activity's class. */
JNIEXPORT jboolean JNICALL JNI(nativeImeDialogUpdate)(JNIEnv *env, jobject thiz, jlong id,
        jstring text, jint cursor) {
    return ime_update(env, id, text);
}

JNIEXPORT jboolean JNICALL JNI(nativeImeDialogAccept)(JNIEnv *env, jobject thiz, jlong id,
        jstring text, jint status) {
    return ime_accept(env, id, text);
}

JNIEXPORT void JNICALL JNI(nativeImeDialogCancel)(JNIEnv *env, jobject thiz, jlong id) {
    ime_cancel(id);
}

JNIEXPORT void JNICALL JNI(nativeVirtualButton)(JNIEnv *env, jobject thiz, jint id,
        jboolean pressed) {
    virtual_button(env, id, pressed);
}

JNIEXPORT void JNICALL JNI(nativeVirtualAxis)(JNIEnv *env, jobject thiz, jint id, jint value) {
    virtual_axis(id, value);
}

JNIEXPORT void JNICALL JNI(nativeResetVirtualController)(JNIEnv *env, jobject thiz) {
    reset_controller();
}

JNIEXPORT jlong JNICALL JNI(nativeGetPresentedFrameCount)(JNIEnv *env, jobject thiz) {
    return frames;
}
