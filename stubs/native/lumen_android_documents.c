/*
 * Stand-in for the engine's document library, lumen_android_documents: not the engine. It keeps
 * the DocumentRomLibrary and path that nativeInitialize hands over and answers inspect, list and
 * listEntries for paths under that library by calling the library's stat and list back.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>

static jobject library;
static char *library_path;

static void throw_io(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

/* The path of documentUri below the library, as a new Java string; NULL after throwing. */
static jstring relative_path(JNIEnv *env, jstring documentUri) {
    if (library == NULL || library_path == NULL) {
        throw_io(env, "document access is not initialized");
        return NULL;
    }
    if (documentUri == NULL) {
        throw_io(env, "missing document path");
        return NULL;
    }
    const char *uri = (*env)->GetStringUTFChars(env, documentUri, NULL);
    size_t length = strlen(library_path);
    jstring relative = NULL;
    if (strncmp(uri, library_path, length) == 0 && (uri[length] == '\0' || uri[length] == '/')) {
        relative = (*env)->NewStringUTF(env, uri[length] == '/' ? uri + length + 1 : "");
    } else {
        throw_io(env, "document path is outside the library");
    }
    (*env)->ReleaseStringUTFChars(env, documentUri, uri);
    return relative;
}

static jobject call(JNIEnv *env, const char *name, const char *signature, jstring relative) {
    jclass type = (*env)->GetObjectClass(env, library);
    jmethodID method = (*env)->GetMethodID(env, type, name, signature);
    return method == NULL ? NULL : (*env)->CallObjectMethod(env, library, method, relative);
}

JNIEXPORT void JNICALL Java_it_telderex_lumenemu_spike_AndroidDocumentFileSystem_nativeInitialize(
        JNIEnv *env, jclass type, jobject newLibrary, jstring path) {
    if (library != NULL) (*env)->DeleteGlobalRef(env, library);
    free(library_path);
    library = newLibrary == NULL ? NULL : (*env)->NewGlobalRef(env, newLibrary);
    library_path = NULL;
    if (path != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        library_path = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, path, chars);
    }
}

JNIEXPORT jlongArray JNICALL Java_it_telderex_lumenemu_spike_AndroidDocumentFileSystem_inspect(
        JNIEnv *env, jclass type, jstring documentUri) {
    jstring relative = relative_path(env, documentUri);
    return relative == NULL ? NULL : (jlongArray) call(env, "stat", "(Ljava/lang/String;)[J", relative);
}

JNIEXPORT jobjectArray JNICALL Java_it_telderex_lumenemu_spike_AndroidDocumentFileSystem_list(
        JNIEnv *env, jclass type, jstring documentUri) {
    jstring relative = relative_path(env, documentUri);
    return relative == NULL ? NULL
            : (jobjectArray) call(env, "list", "(Ljava/lang/String;)[Ljava/lang/String;", relative);
}

/* Like list, with "/" after the name of each folder. */
JNIEXPORT jobjectArray JNICALL Java_it_telderex_lumenemu_spike_AndroidDocumentFileSystem_listEntries(
        JNIEnv *env, jclass type, jstring documentUri) {
    jobjectArray names = Java_it_telderex_lumenemu_spike_AndroidDocumentFileSystem_list(
            env, type, documentUri);
    if (names == NULL) return NULL;
    const char *base = (*env)->GetStringUTFChars(env, documentUri, NULL);
    jsize count = (*env)->GetArrayLength(env, names);
    for (jsize index = 0; index < count && !(*env)->ExceptionCheck(env); index++) {
        jstring name = (jstring) (*env)->GetObjectArrayElement(env, names, index);
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        size_t size = strlen(base) + strlen(chars) + 3;
        char *child = malloc(size);
        snprintf(child, size, "%s/%s", base, chars);
        jlongArray status = Java_it_telderex_lumenemu_spike_AndroidDocumentFileSystem_inspect(
                env, type, (*env)->NewStringUTF(env, child));
        jlong kind = 0;
        if (status != NULL) (*env)->GetLongArrayRegion(env, status, 0, 1, &kind);
        snprintf(child, size, "%s%s", chars, (kind & 0170000) == 0040000 ? "/" : "");
        (*env)->SetObjectArrayElement(env, names, index, (*env)->NewStringUTF(env, child));
        free(child);
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
    (*env)->ReleaseStringUTFChars(env, documentUri, base);
    return names;
}
