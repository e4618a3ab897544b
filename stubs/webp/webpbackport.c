/*
 * Stand-in for the native library "webpbackport" that com.fenneza.libwebp.WebPFactory loads
 * (the original native library can't be had). Decoding and encoding are handed to Debian's
 * libwebp; Bitmaps are made and read through android.graphics.Bitmap's own Java calls, so it
 * runs wherever those do, Robolectric included. build/aar.sh compiles it into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <webp/decode.h>
#include <webp/encode.h>

JNIEXPORT jobject JNICALL
Java_com_fenneza_libwebp_WebPFactory_nativeDecodeByteArray(JNIEnv *env, jclass cls,
                                                          jbyteArray input, jobject opts) {
    if (input == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, input);
    jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
    int w = 0, h = 0;
    uint8_t *rgba = NULL;
    if (WebPGetInfo((const uint8_t *) bytes, len, &w, &h))
        rgba = WebPDecodeRGBA((const uint8_t *) bytes, len, &w, &h);
    (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
    if (rgba == NULL) return NULL;

    if (opts != NULL) {
        jclass optsClass = (*env)->GetObjectClass(env, opts);
        (*env)->SetIntField(env, opts, (*env)->GetFieldID(env, optsClass, "outWidth", "I"), w);
        (*env)->SetIntField(env, opts, (*env)->GetFieldID(env, optsClass, "outHeight", "I"), h);
    }

    jintArray colors = (*env)->NewIntArray(env, w * h);
    jint *argb = (*env)->GetIntArrayElements(env, colors, NULL);
    for (int i = 0; i < w * h; i++) {
        const uint8_t *p = rgba + 4 * i;
        argb[i] = (jint) (((uint32_t) p[3] << 24) | ((uint32_t) p[0] << 16) | ((uint32_t) p[1] << 8) | p[2]);
    }
    (*env)->ReleaseIntArrayElements(env, colors, argb, 0);
    WebPFree(rgba);

    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb8888 = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, colors, w, h, argb8888);
}

JNIEXPORT jbyteArray JNICALL
Java_com_fenneza_libwebp_WebPFactory_nativeEncodeBitmap(JNIEnv *env, jclass cls, jobject bitmap,
                                                       jint quality) {
    if (bitmap == NULL) return NULL;
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray colors = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
            colors, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return NULL;

    uint8_t *rgba = malloc((size_t) w * h * 4);
    jint *argb = (*env)->GetIntArrayElements(env, colors, NULL);
    for (int i = 0; i < w * h; i++) {
        uint32_t c = (uint32_t) argb[i];
        rgba[4 * i] = (c >> 16) & 0xff;
        rgba[4 * i + 1] = (c >> 8) & 0xff;
        rgba[4 * i + 2] = c & 0xff;
        rgba[4 * i + 3] = c >> 24;
    }
    (*env)->ReleaseIntArrayElements(env, colors, argb, JNI_ABORT);

    uint8_t *out = NULL;
    size_t size = WebPEncodeRGBA(rgba, w, h, w * 4, (float) quality, &out);
    free(rgba);
    if (size == 0) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, (jsize) size);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) out);
    WebPFree(out);
    return result;
}
