/*
 * Stand-in for the native card detector (libpokerdetector with its MNN runtime), which cannot be
 * had here. It does real work on the frame it is given: every solid 4-connected rectangle of a
 * marker colour becomes one detection. The marker of class k of MnnDetector.LABELS is the colour
 * rgb(255, 10*k, 0); the box goes out in the layout DetectorPostprocessor decodes (300 candidates of
 * x1, y1, x2, y2 in the 800x800 letterboxed input, score, class). Only the CPU backend exists; a
 * request for OpenCL gets no handle, as on a device without it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define INPUT 800.0f
#define CANDIDATES 300
#define VALUES 6
#define CLASSES 25

typedef struct { int width, height; } detector;

static int marker_class(jint pixel) {
    unsigned int argb = (unsigned int) pixel;
    unsigned int r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;
    if ((argb >> 24) != 255 || r != 255 || b != 0 || g % 10 != 0 || g / 10 >= CLASSES) return -1;
    return (int) (g / 10);
}

JNIEXPORT jlong JNICALL Java_com_zaltetia_tiantiancardcounter_MnnDetector_nativeCreate(
        JNIEnv *env, jclass type, jstring model, jstring cache, jboolean requestOpenCl) {
    if (requestOpenCl) return 0;
    const char *path = (*env)->GetStringUTFChars(env, model, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, model, path);
    if (file == NULL) return 0;
    fclose(file);
    return (jlong) (intptr_t) calloc(1, sizeof(detector));
}

JNIEXPORT jfloatArray JNICALL Java_com_zaltetia_tiantiancardcounter_MnnDetector_nativeDetect(
        JNIEnv *env, jclass type, jlong handle, jintArray pixels, jint width, jint height) {
    if (handle == 0 || width <= 0 || height <= 0) return NULL;
    jint *source = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *seen = calloc((size_t) width * height, 1);
    int *stack = malloc(sizeof(int) * (size_t) width * height);
    float output[CANDIDATES * VALUES];
    memset(output, 0, sizeof(output));
    float scale = INPUT / (float) (width > height ? width : height);
    float padX = (INPUT - width * scale) / 2.0f, padY = (INPUT - height * scale) / 2.0f;
    int found = 0;
    for (int start = 0; start < width * height && found < CANDIDATES; start++) {
        int cls = marker_class(source[start]);
        if (seen[start] || cls < 0) continue;
        int top = 0, left = width, right = -1, upper = height, lower = -1, area = 0;
        stack[top++] = start;
        seen[start] = 1;
        while (top > 0) {
            int at = stack[--top], x = at % width, y = at / width;
            area++;
            if (x < left) left = x;
            if (x > right) right = x;
            if (y < upper) upper = y;
            if (y > lower) lower = y;
            int next[4] = {x > 0 ? at - 1 : -1, x + 1 < width ? at + 1 : -1,
                           y > 0 ? at - width : -1, y + 1 < height ? at + width : -1};
            for (int i = 0; i < 4; i++) {
                if (next[i] < 0 || seen[next[i]] || source[next[i]] != source[at]) continue;
                seen[next[i]] = 1;
                stack[top++] = next[i];
            }
        }
        if (area < 12) continue;
        float *row = output + found++ * VALUES;
        row[0] = left * scale + padX;
        row[1] = upper * scale + padY;
        row[2] = (right + 1) * scale + padX;
        row[3] = (lower + 1) * scale + padY;
        /* A filled rectangle scores 0.95; a ragged shape scores lower. */
        row[4] = 0.95f * area / (float) ((right - left + 1) * (lower - upper + 1));
        row[5] = (float) cls;
    }
    free(stack);
    free(seen);
    (*env)->ReleaseIntArrayElements(env, pixels, source, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, CANDIDATES * VALUES);
    (*env)->SetFloatArrayRegion(env, result, 0, CANDIDATES * VALUES, output);
    return result;
}

JNIEXPORT void JNICALL Java_com_zaltetia_tiantiancardcounter_MnnDetector_nativeClose(
        JNIEnv *env, jclass type, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jstring JNICALL Java_com_zaltetia_tiantiancardcounter_MnnDetector_nativeBackendName(
        JNIEnv *env, jclass type, jlong handle) {
    return (*env)->NewStringUTF(env, "CPU (host stand-in)");
}
