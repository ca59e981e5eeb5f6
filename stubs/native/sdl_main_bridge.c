/*
 * Part of the SDL stand-in in stubs/sdl, not SDL: runs a loaded library's main function, found by
 * name, with the activity's argument strings, on the calling (game) thread.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_org_libsdlgen4_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass type,
        jstring library, jstring function, jobjectArray arguments) {
    const char *path = (*env)->GetStringUTFChars(env, library, NULL);
    const char *name = (*env)->GetStringUTFChars(env, function, NULL);
    void *handle = dlopen(path, RTLD_NOW | RTLD_NOLOAD);
    if (handle == NULL) handle = dlopen(path, RTLD_NOW);
    int (*main_function)(int, char **) = handle == NULL ? NULL
            : (int (*)(int, char **)) dlsym(handle, name);
    int status = -1;
    if (main_function == NULL) {
        fprintf(stderr, "SDL stand-in: %s not found in %s\n", name, path);
    } else {
        jsize count = arguments == NULL ? 0 : (*env)->GetArrayLength(env, arguments);
        char **argv = calloc((size_t) count + 1, sizeof(char *));
        for (jsize index = 0; index < count; index++) {
            jstring argument = (jstring) (*env)->GetObjectArrayElement(env, arguments, index);
            const char *chars = (*env)->GetStringUTFChars(env, argument, NULL);
            argv[index] = strdup(chars);
            (*env)->ReleaseStringUTFChars(env, argument, chars);
        }
        status = main_function(count, argv);
        for (jsize index = 0; index < count; index++) free(argv[index]);
        free(argv);
    }
    (*env)->ReleaseStringUTFChars(env, library, path);
    (*env)->ReleaseStringUTFChars(env, function, name);
    return status;
}
