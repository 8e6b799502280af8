/*
 * Argument checks shared by the JNI files of nomla_native. Each check throws a Java exception and
 * returns 0 when it fails; the caller then returns at once, so no native code sees a bad argument.
 */
#ifndef NOMLA_JNI_UTIL_H
#define NOMLA_JNI_UTIL_H

#include <jni.h>

#ifdef __cplusplus
extern "C" {
#endif

/* 1 if handle is not 0; else throws IllegalStateException (a closed or failed native object). */
int nomla_check_handle(JNIEnv *env, jlong handle);

/* 1 if [offset, offset + count) lies inside an array of length; else throws IllegalArgumentException. */
int nomla_check_range(JNIEnv *env, jsize length, jlong offset, jlong count);

#ifdef __cplusplus
}
#endif

#endif
