/*
 * The native half of LibYUVWrapper: converts packed ARGB pixels to NV12 with libyuv.
 */
#include <jni.h>
#include <libyuv/convert_from_argb.h>

JNIEXPORT jbyteArray JNICALL
Java_com_zalvonia_android_sdk_LibYUVWrapper_nativeARGBToNV12(JNIEnv *env, jclass clazz, jintArray input,
                                                             jint stride, jint width, jint height) {
    /* A full Y plane, then interleaved U and V at half resolution both ways */
    const jint uvStride = ((width + 1) / 2) * 2;
    const jint ySize = width * height;
    const jint size = ySize + uvStride * ((height + 1) / 2);
    jbyteArray output = (*env)->NewByteArray(env, size);
    if (output == NULL) {
        return NULL;
    }
    jint *pixels = (*env)->GetIntArrayElements(env, input, NULL);
    jbyte *nv12 = (*env)->GetByteArrayElements(env, output, NULL);
    /* An Android ARGB int lies in memory as B, G, R, A: libyuv's ARGB */
    ARGBToNV12((const uint8_t *) pixels, stride, (uint8_t *) nv12, width,
               (uint8_t *) nv12 + ySize, uvStride, width, height);
    (*env)->ReleaseByteArrayElements(env, output, nv12, 0);
    (*env)->ReleaseIntArrayElements(env, input, pixels, JNI_ABORT);
    return output;
}
