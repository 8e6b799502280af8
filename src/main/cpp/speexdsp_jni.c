/*
 * JNI bindings of SpeexResamplerNative, SpeexJitterNative and SpeexPreprocessNative (package
 * koeln.becker.nomla.mumble.audio.native_) to libspeexdsp. The resampler and preprocessor handles
 * point to a small struct that keeps the one size the array checks need and Speex cannot be asked
 * for; the jitter handle is the JitterBuffer itself.
 */
#include <stdint.h>
#include <stdlib.h>
#include <jni.h>
#include <speex/speex_jitter.h>
#include <speex/speex_preprocess.h>
#include <speex/speex_resampler.h>

#include "jni_util.h"

typedef struct {
    SpeexResamplerState *state;
    spx_uint32_t channels;
} Resampler;

typedef struct {
    SpeexPreprocessState *state;
    int frame_size;
} Preprocessor;

/* Reads array[0]; the caller has checked that the array is not empty. */
static jint first_int(JNIEnv *env, jintArray array)
{
    jint value;
    (*env)->GetIntArrayRegion(env, array, 0, 1, &value);
    return value;
}

static void set_first_int(JNIEnv *env, jintArray array, jint value)
{
    (*env)->SetIntArrayRegion(env, array, 0, 1, &value);
}

/* ---- SpeexResamplerNative ---- */

JNIEXPORT jlong JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexResamplerNative_init(
    JNIEnv *env, jobject thiz, jint channels, jint in_rate, jint out_rate, jint quality, jintArray error)
{
    int status = RESAMPLER_ERR_SUCCESS;
    Resampler *handle = NULL;
    /* Speex takes unsigned counts, so a negative one would read as a huge one. */
    SpeexResamplerState *state = channels > 0 && in_rate > 0 && out_rate > 0
        ? speex_resampler_init(channels, in_rate, out_rate, quality, &status)
        : NULL;
    if (state == NULL && status == RESAMPLER_ERR_SUCCESS)
        status = RESAMPLER_ERR_INVALID_ARG;
    if (state != NULL) {
        handle = malloc(sizeof *handle);
        if (handle == NULL) {
            speex_resampler_destroy(state);
            status = RESAMPLER_ERR_ALLOC_FAILED;
        } else {
            handle->state = state;
            handle->channels = channels;
        }
    }
    if ((*env)->GetArrayLength(env, error) > 0)
        set_first_int(env, error, status);
    return (jlong)(intptr_t)handle;
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexResamplerNative_destroy(JNIEnv *env, jobject thiz, jlong state)
{
    Resampler *handle = (Resampler *)(intptr_t)state;
    if (handle == NULL)
        return;
    speex_resampler_destroy(handle->state);
    free(handle);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexResamplerNative_processInt(
    JNIEnv *env, jobject thiz, jlong state, jint channel_index, jshortArray input, jintArray in_len,
    jshortArray out, jintArray out_len)
{
    Resampler *handle = (Resampler *)(intptr_t)state;
    if (!nomla_check_handle(env, state)
        || !nomla_check_range(env, (*env)->GetArrayLength(env, in_len), 0, 1)
        || !nomla_check_range(env, (*env)->GetArrayLength(env, out_len), 0, 1))
        return RESAMPLER_ERR_INVALID_ARG;
    if (channel_index < 0 || (spx_uint32_t)channel_index >= handle->channels)
        return RESAMPLER_ERR_INVALID_ARG;
    jint in_count = first_int(env, in_len);
    jint out_count = first_int(env, out_len);
    /* A null input stands for in_count zeros, which drains the filter. */
    if ((input != NULL && !nomla_check_range(env, (*env)->GetArrayLength(env, input), 0, in_count))
        || !nomla_check_range(env, (*env)->GetArrayLength(env, out), 0, out_count))
        return RESAMPLER_ERR_INVALID_ARG;

    jshort *in_samples = input != NULL ? (*env)->GetShortArrayElements(env, input, NULL) : NULL;
    jshort *out_samples = (*env)->GetShortArrayElements(env, out, NULL);
    jint result = RESAMPLER_ERR_ALLOC_FAILED;
    if (out_samples != NULL && (input == NULL || in_samples != NULL)) {
        spx_uint32_t consumed = (spx_uint32_t)in_count;
        spx_uint32_t written = (spx_uint32_t)out_count;
        result = speex_resampler_process_int(handle->state, channel_index, in_samples, &consumed, out_samples, &written);
        /* The counts go back as what was consumed and what was written. */
        set_first_int(env, in_len, (jint)consumed);
        set_first_int(env, out_len, (jint)written);
    }
    if (in_samples != NULL)
        (*env)->ReleaseShortArrayElements(env, input, in_samples, JNI_ABORT);
    if (out_samples != NULL)
        (*env)->ReleaseShortArrayElements(env, out, out_samples, 0);
    return result;
}

/* ---- SpeexJitterNative ---- */

JNIEXPORT jlong JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_init(JNIEnv *env, jobject thiz, jint step_size)
{
    return (jlong)(intptr_t)jitter_buffer_init(step_size);
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_destroy(JNIEnv *env, jobject thiz, jlong handle)
{
    if (handle != 0)
        jitter_buffer_destroy((JitterBuffer *)(intptr_t)handle);
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_put(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray data, jint len, jint timestamp, jint span,
    jint sequence, jint user_data)
{
    if (!nomla_check_handle(env, handle))
        return;
    /* A packet without data carries only its timing; Speex copies len bytes, so len must be 0. */
    if (data == NULL)
        len = 0;
    else if (!nomla_check_range(env, (*env)->GetArrayLength(env, data), 0, len))
        return;

    jbyte *bytes = data != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    if (data != NULL && bytes == NULL)
        return;
    JitterBufferPacket packet;
    packet.data = (char *)bytes;
    packet.len = (spx_uint32_t)len;
    packet.timestamp = (spx_uint32_t)timestamp;
    packet.span = (spx_uint32_t)span;
    packet.sequence = (spx_uint16_t)sequence;
    packet.user_data = (spx_uint32_t)user_data;
    /* The buffer keeps its own copy of the bytes. */
    jitter_buffer_put((JitterBuffer *)(intptr_t)handle, &packet);
    if (bytes != NULL)
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* Slots of get's meta array: the packet fields in JitterBufferPacket's order. */
enum { META_LENGTH, META_TIMESTAMP, META_SPAN, META_SEQUENCE, META_USER_DATA, META_SIZE };

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_get(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray out, jint desired_span, jintArray meta)
{
    if (!nomla_check_handle(env, handle)
        || !nomla_check_range(env, (*env)->GetArrayLength(env, meta), 0, META_SIZE))
        return JITTER_BUFFER_BAD_ARGUMENT;

    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    if (bytes == NULL)
        return JITTER_BUFFER_INTERNAL_ERROR;
    JitterBufferPacket packet = {0};
    packet.data = (char *)bytes;
    packet.len = (spx_uint32_t)(*env)->GetArrayLength(env, out);
    spx_int32_t start_offset = 0;
    jint result = jitter_buffer_get((JitterBuffer *)(intptr_t)handle, &packet, desired_span, &start_offset);
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);

    jint fields[META_SIZE];
    fields[META_LENGTH] = (jint)packet.len;
    fields[META_TIMESTAMP] = (jint)packet.timestamp;
    fields[META_SPAN] = (jint)packet.span;
    fields[META_SEQUENCE] = (jint)packet.sequence;
    fields[META_USER_DATA] = (jint)packet.user_data;
    (*env)->SetIntArrayRegion(env, meta, 0, META_SIZE, fields);
    return result;
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_tick(JNIEnv *env, jobject thiz, jlong handle)
{
    if (nomla_check_handle(env, handle))
        jitter_buffer_tick((JitterBuffer *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_updateDelay(JNIEnv *env, jobject thiz, jlong handle)
{
    if (!nomla_check_handle(env, handle))
        return 0;
    /* Neither packet nor start offset is needed; calling this turns off Speex's own adjustment. */
    return jitter_buffer_update_delay((JitterBuffer *)(intptr_t)handle, NULL, NULL);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_pointerTimestamp(JNIEnv *env, jobject thiz, jlong handle)
{
    if (!nomla_check_handle(env, handle))
        return 0;
    return jitter_buffer_get_pointer_timestamp((JitterBuffer *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_ctl(
    JNIEnv *env, jobject thiz, jlong handle, jint request, jintArray value)
{
    if (!nomla_check_handle(env, handle)
        || !nomla_check_range(env, (*env)->GetArrayLength(env, value), 0, 1))
        return JITTER_BUFFER_BAD_ARGUMENT;
    /* The destroy-callback requests take a function pointer, not an integer: refused like an unknown one. */
    if (request == JITTER_BUFFER_SET_DESTROY_CALLBACK || request == JITTER_BUFFER_GET_DESTROY_CALLBACK)
        return -1;
    /* Every other jitter request reads or writes one spx_int32_t. */
    spx_int32_t v = first_int(env, value);
    jint result = jitter_buffer_ctl((JitterBuffer *)(intptr_t)handle, request, &v);
    set_first_int(env, value, v);
    return result;
}

/* ---- SpeexPreprocessNative ---- */

JNIEXPORT jlong JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexPreprocessNative_init(
    JNIEnv *env, jobject thiz, jint frame_size, jint sample_rate)
{
    if (frame_size <= 0 || sample_rate <= 0)
        return 0;
    SpeexPreprocessState *state = speex_preprocess_state_init(frame_size, sample_rate);
    if (state == NULL)
        return 0;
    Preprocessor *handle = malloc(sizeof *handle);
    if (handle == NULL) {
        speex_preprocess_state_destroy(state);
        return 0;
    }
    handle->state = state;
    handle->frame_size = frame_size;
    return (jlong)(intptr_t)handle;
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexPreprocessNative_destroy(JNIEnv *env, jobject thiz, jlong state)
{
    Preprocessor *handle = (Preprocessor *)(intptr_t)state;
    if (handle == NULL)
        return;
    speex_preprocess_state_destroy(handle->state);
    free(handle);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexPreprocessNative_run(
    JNIEnv *env, jobject thiz, jlong state, jshortArray frame)
{
    Preprocessor *handle = (Preprocessor *)(intptr_t)state;
    if (!nomla_check_handle(env, state)
        || !nomla_check_range(env, (*env)->GetArrayLength(env, frame), 0, handle->frame_size))
        return 0;
    jshort *samples = (*env)->GetShortArrayElements(env, frame, NULL);
    if (samples == NULL)
        return 0;
    /* Processes the frame in place and returns the voice-detected flag. */
    jint voice = speex_preprocess_run(handle->state, samples);
    (*env)->ReleaseShortArrayElements(env, frame, samples, 0);
    return voice;
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexPreprocessNative_ctlInt(
    JNIEnv *env, jobject thiz, jlong state, jint request, jintArray value)
{
    Preprocessor *handle = (Preprocessor *)(intptr_t)state;
    if (!nomla_check_handle(env, state)
        || !nomla_check_range(env, (*env)->GetArrayLength(env, value), 0, 1))
        return -1;
    /*
     * Only requests whose argument is one spx_int32_t (SET_DENOISE, SET_NOISE_SUPPRESS, GET_PROB, ...)
     * pass. Those that take a float, an echo state pointer or an array are refused like an unknown
     * request, for which Speex returns -1 too.
     */
    switch (request) {
    case SPEEX_PREPROCESS_SET_AGC_LEVEL:
    case SPEEX_PREPROCESS_GET_AGC_LEVEL:
    case SPEEX_PREPROCESS_SET_ECHO_STATE:
    case SPEEX_PREPROCESS_GET_ECHO_STATE:
    case SPEEX_PREPROCESS_GET_PSD:
    case SPEEX_PREPROCESS_GET_NOISE_PSD:
        return -1;
    }
    spx_int32_t v = first_int(env, value);
    jint result = speex_preprocess_ctl(handle->state, request, &v);
    set_first_int(env, value, v);
    return result;
}
