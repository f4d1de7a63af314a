/*
 * Stand-in for the native Cocoa view library: each native method of MyCocoaComponent prints one
 * line with its name and arguments, instead of acting on a macOS view.
 */
#include <jni.h>
#include <stdio.h>

#define NATIVE(name) JNICALL Java_com_teamdev_jxbrowser_mac_cocoa_awt_MyCocoaComponent_##name

JNIEXPORT void NATIVE(embed)(JNIEnv *env, jobject self, jlong parent, jlong view) {
    printf("embed parent=%lld view=%lld\n", (long long) parent, (long long) view);
    fflush(stdout);
}

JNIEXPORT void NATIVE(tear)(JNIEnv *env, jobject self, jlong parent, jlong view) {
    printf("tear parent=%lld view=%lld\n", (long long) parent, (long long) view);
    fflush(stdout);
}

JNIEXPORT void NATIVE(updateZOrder)(JNIEnv *env, jobject self, jlong parent, jlongArray views) {
    jsize count = (*env)->GetArrayLength(env, views);
    jlong *ptrs = (*env)->GetLongArrayElements(env, views, NULL);
    printf("updateZOrder parent=%lld views=[", (long long) parent);
    for (jsize i = 0; i < count; i++) {
        printf(i == 0 ? "%lld" : ", %lld", (long long) ptrs[i]);
    }
    printf("]\n");
    fflush(stdout);
    (*env)->ReleaseLongArrayElements(env, views, ptrs, JNI_ABORT);
}

JNIEXPORT void NATIVE(updateBounds)(JNIEnv *env, jobject self, jlong view,
        jint x, jint y, jint width, jint height) {
    printf("updateBounds view=%lld x=%d y=%d width=%d height=%d\n",
            (long long) view, (int) x, (int) y, (int) width, (int) height);
    fflush(stdout);
}

JNIEXPORT void NATIVE(setHidden)(JNIEnv *env, jobject self, jlong view, jboolean hidden) {
    printf("setHidden view=%lld hidden=%s\n", (long long) view, hidden ? "true" : "false");
    fflush(stdout);
}
