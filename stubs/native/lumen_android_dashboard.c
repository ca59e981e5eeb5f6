/*
 * Stand-in for the dashboard's native library, lumen_android_dashboard: not the engine. The
 * harness checks look at the game folder they are given and answer in the marker form that the
 * Java side writes; nothing runs a game. nativeCanonicalizeJson parses a JSON object strictly and
 * writes it back compact, object keys sorted by their bytes, duplicate keys refused.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_DEPTH 32

typedef struct {
    const char *text;
    size_t at;
    char *out;
    size_t length, capacity;
} Json;

typedef struct {
    char *key, *value, *name;
    size_t name_length;
} Member;

static int emit(Json *json, const char *bytes, size_t count) {
    if (json->length + count + 1 > json->capacity) {
        size_t capacity = (json->length + count + 1) * 2;
        char *grown = realloc(json->out, capacity);
        if (grown == NULL) return 0;
        json->out = grown;
        json->capacity = capacity;
    }
    memcpy(json->out + json->length, bytes, count);
    json->length += count;
    json->out[json->length] = '\0';
    return 1;
}

static void skip_space(Json *json) {
    while (strchr(" \t\r\n", json->text[json->at]) != NULL && json->text[json->at] != '\0') json->at++;
}

static int value(Json *json, int depth);

/* Copies a string token as written, after checking its escapes and control characters. */
static int string(Json *json) {
    size_t start = json->at++;
    for (;;) {
        unsigned char c = (unsigned char) json->text[json->at];
        if (c == '"') break;
        if (c < 0x20) return 0;
        if (c == '\\') {
            char escape = json->text[++json->at];
            if (escape == 'u') {
                for (int digit = 1; digit <= 4; digit++) {
                    if (strchr("0123456789abcdefABCDEF", json->text[json->at + digit]) == NULL
                            || json->text[json->at + digit] == '\0') return 0;
                }
                json->at += 4;
            } else if (escape == '\0' || strchr("\"\\/bfnrt", escape) == NULL) {
                return 0;
            }
        }
        json->at++;
    }
    json->at++;
    return emit(json, json->text + start, json->at - start);
}

static int number(Json *json) {
    size_t start = json->at;
    const char *text = json->text;
    if (text[json->at] == '-') json->at++;
    if (text[json->at] == '0') json->at++;
    else if (text[json->at] >= '1' && text[json->at] <= '9') while (text[json->at] >= '0' && text[json->at] <= '9') json->at++;
    else return 0;
    if (text[json->at] == '.') {
        if (!(text[++json->at] >= '0' && text[json->at] <= '9')) return 0;
        while (text[json->at] >= '0' && text[json->at] <= '9') json->at++;
    }
    if (text[json->at] == 'e' || text[json->at] == 'E') {
        json->at++;
        if (text[json->at] == '+' || text[json->at] == '-') json->at++;
        if (!(text[json->at] >= '0' && text[json->at] <= '9')) return 0;
        while (text[json->at] >= '0' && text[json->at] <= '9') json->at++;
    }
    return emit(json, text + start, json->at - start);
}

/* A key's own bytes: quotes left out, escapes resolved into the modified UTF-8 that JNI hands over. */
static char *decode_key(const char *token, size_t *length) {
    size_t size = strlen(token);
    char *name = malloc(size), *end = name;
    for (size_t at = 1; name != NULL && at + 1 < size; at++) {
        char c = token[at];
        if (c == '\\' && token[++at] == 'u') {
            char digits[5] = {token[at + 1], token[at + 2], token[at + 3], token[at + 4], '\0'};
            unsigned long unit = strtoul(digits, NULL, 16);
            at += 4;
            if (unit > 0 && unit < 0x80) {
                *end++ = (char) unit;
            } else if (unit < 0x800) {
                *end++ = (char) (0xC0 | unit >> 6);
                *end++ = (char) (0x80 | (unit & 0x3F));
            } else {
                *end++ = (char) (0xE0 | unit >> 12);
                *end++ = (char) (0x80 | (unit >> 6 & 0x3F));
                *end++ = (char) (0x80 | (unit & 0x3F));
            }
            continue;
        }
        if (c == '\\') {
            const char *pair = strchr("b\bf\fn\nr\rt\t", token[at]);
            c = pair != NULL ? pair[1] : token[at];
        }
        *end++ = c;
    }
    *length = (size_t) (end - name);
    return name;
}

static int compare_members(const void *left, const void *right) {
    const Member *first = left, *second = right;
    size_t shorter = first->name_length < second->name_length ? first->name_length : second->name_length;
    int order = memcmp(first->name, second->name, shorter);
    return order != 0 ? order : (first->name_length > second->name_length) - (first->name_length < second->name_length);
}

/* Each member is written into its own buffer first, so that the members can be sorted. */
static int object(Json *json, int depth) {
    Member *members = NULL;
    size_t count = 0;
    int ok = 1;
    json->at++;
    skip_space(json);
    if (json->text[json->at] != '}') {
        for (;;) {
            Json key = {json->text, json->at, NULL, 0, 0}, member;
            skip_space(&key);
            if (json->text[key.at] != '"' || !string(&key)) { ok = 0; free(key.out); break; }
            skip_space(&key);
            if (json->text[key.at] != ':') { ok = 0; free(key.out); break; }
            member = (Json) {json->text, key.at + 1, NULL, 0, 0};
            skip_space(&member);
            if (!value(&member, depth + 1)) { ok = 0; free(key.out); free(member.out); break; }
            size_t name_length;
            char *name = decode_key(key.out, &name_length);
            Member *grown = name == NULL ? NULL : realloc(members, (count + 1) * sizeof(Member));
            if (grown == NULL) { ok = 0; free(key.out); free(member.out); free(name); break; }
            members = grown;
            members[count++] = (Member) {key.out, member.out, name, name_length};
            json->at = member.at;
            skip_space(json);
            if (json->text[json->at] == ',') { json->at++; continue; }
            if (json->text[json->at] != '}') ok = 0;
            break;
        }
    }
    if (ok) {
        json->at++;
        qsort(members, count, sizeof(Member), compare_members);
        ok = emit(json, "{", 1);
        for (size_t index = 0; ok && index < count; index++) {
            if (index > 0 && compare_members(&members[index - 1], &members[index]) == 0) ok = 0;
            else ok = (index == 0 || emit(json, ",", 1)) && emit(json, members[index].key, strlen(members[index].key))
                    && emit(json, ":", 1) && emit(json, members[index].value, strlen(members[index].value));
        }
        ok = ok && emit(json, "}", 1);
    }
    for (size_t index = 0; index < count; index++) {
        free(members[index].key);
        free(members[index].value);
        free(members[index].name);
    }
    free(members);
    return ok;
}

static int array(Json *json, int depth) {
    json->at++;
    if (!emit(json, "[", 1)) return 0;
    skip_space(json);
    if (json->text[json->at] != ']') {
        for (;;) {
            skip_space(json);
            if (!value(json, depth + 1)) return 0;
            skip_space(json);
            if (json->text[json->at] == ',') {
                json->at++;
                if (!emit(json, ",", 1)) return 0;
                continue;
            }
            if (json->text[json->at] != ']') return 0;
            break;
        }
    }
    json->at++;
    return emit(json, "]", 1);
}

static int value(Json *json, int depth) {
    const char *rest = json->text + json->at;
    if (depth > MAX_DEPTH) return 0;
    switch (*rest) {
        case '{': return object(json, depth);
        case '[': return array(json, depth);
        case '"': return string(json);
        case 't': json->at += 4; return strncmp(rest, "true", 4) == 0 && emit(json, "true", 4);
        case 'f': json->at += 5; return strncmp(rest, "false", 5) == 0 && emit(json, "false", 5);
        case 'n': json->at += 4; return strncmp(rest, "null", 4) == 0 && emit(json, "null", 4);
        default: return number(json);
    }
}

JNIEXPORT jstring JNICALL Java_it_telderex_lumenemu_spike_Ps5PerformanceSettings_nativeCanonicalizeJson(
        JNIEnv *env, jclass type, jstring text) {
    if (text == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    Json json = {chars, 0, NULL, 0, 0};
    skip_space(&json);
    int ok = chars[json.at] == '{' && value(&json, 0);
    skip_space(&json);
    jstring canonical = ok && chars[json.at] == '\0' ? (*env)->NewStringUTF(env, json.out) : NULL;
    free(json.out);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return canonical;
}

/* True when the folder holds a regular, non-empty eboot.bin. */
static int has_eboot(const char *folder) {
    char path[4096];
    struct stat eboot;
    snprintf(path, sizeof path, "%s/eboot.bin", folder);
    return stat(path, &eboot) == 0 && S_ISREG(eboot.st_mode) && eboot.st_size > 0;
}

static jstring preflight(JNIEnv *env, const char *marker, jstring gameDirectory, jstring dataDirectory) {
    char report[256];
    const char *game = (*env)->GetStringUTFChars(env, gameDirectory, NULL);
    const char *data = dataDirectory == NULL ? NULL : (*env)->GetStringUTFChars(env, dataDirectory, NULL);
    struct stat folder;
    if (stat(game, &folder) != 0 || !S_ISDIR(folder.st_mode)) {
        snprintf(report, sizeof report, "%s FAIL native=game-directory", marker);
    } else if (!has_eboot(game)) {
        snprintf(report, sizeof report, "%s FAIL native=eboot", marker);
    } else if (data != NULL && access(data, W_OK) != 0) {
        snprintf(report, sizeof report, "%s FAIL native=data-directory", marker);
    } else {
        snprintf(report, sizeof report, "%s PASS system=PS4 eboot=present%s guestExecution=NOT_RUN",
                marker, data == NULL ? "" : " data=writable");
    }
    (*env)->ReleaseStringUTFChars(env, gameDirectory, game);
    if (data != NULL) (*env)->ReleaseStringUTFChars(env, dataDirectory, data);
    return (*env)->NewStringUTF(env, report);
}

JNIEXPORT jstring JNICALL Java_it_telderex_lumenemu_spike_MainActivity_nativeRunSmoke(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "LUMEN_ANDROID_SPIKE_V1 PASS native=dashboard-stand-in");
}

JNIEXPORT jstring JNICALL Java_it_telderex_lumenemu_spike_MainActivity_nativePreflightGame(
        JNIEnv *env, jclass type, jstring gameDirectory) {
    return preflight(env, "LUMEN_ANDROID_GAME_PREFLIGHT_V1", gameDirectory, NULL);
}

JNIEXPORT jstring JNICALL Java_it_telderex_lumenemu_spike_MainActivity_nativeRuntimePreflight(
        JNIEnv *env, jclass type, jstring gameDirectory, jstring dataDirectory) {
    return preflight(env, "LUMEN_ANDROID_RUNTIME_PREFLIGHT_V1", gameDirectory, dataDirectory);
}
