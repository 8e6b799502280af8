/* Argument checks shared by the JNI files of nomla_native (see jni_util.h). */
#include "jni_util.h"

static void throw_named(JNIEnv *env, const char *class_name, const char *message)
{
    jclass type = (*env)->FindClass(env, class_name);
    /* If the class cannot be found, FindClass has already left an exception pending. */
    if (type != NULL)
        (*env)->ThrowNew(env, type, message);
}

int nomla_check_handle(JNIEnv *env, jlong handle)
{
    if (handle != 0)
        return 1;
    throw_named(env, "java/lang/IllegalStateException", "native handle is 0 (closed or never created)");
    return 0;
}

int nomla_check_range(JNIEnv *env, jsize length, jlong offset, jlong count)
{
    /* jlong operands, so offset + count cannot overflow for any pair of jints. */
    if (offset >= 0 && count >= 0 && offset + count <= length)
        return 1;
    throw_named(env, "java/lang/IllegalArgumentException", "range lies outside the array");
    return 0;
}
