/*
 * JNI bindings of SpeexResamplerNative, SpeexJitterNative and SpeexPreprocessNative (package
 * koeln.becker.nomla.mumble.audio.native_) to libspeexdsp. A handle is the Speex state itself.
 */
#include <stdint.h>
#include <jni.h>
#include <speex/speex_jitter.h>
#include <speex/speex_preprocess.h>
#include <speex/speex_resampler.h>

/* Reads array[0]. */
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
    SpeexResamplerState *state = speex_resampler_init(channels, in_rate, out_rate, quality, &status);
    set_first_int(env, error, status);
    return (jlong)(intptr_t)state;
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexResamplerNative_destroy(JNIEnv *env, jobject thiz, jlong state)
{
    speex_resampler_destroy((SpeexResamplerState *)(intptr_t)state);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexResamplerNative_processInt(
    JNIEnv *env, jobject thiz, jlong state, jint channel_index, jshortArray input, jintArray in_len,
    jshortArray out, jintArray out_len)
{
    /* A null input stands for in_len[0] zeros, which drains the filter. */
    jshort *in_samples = input != NULL ? (*env)->GetShortArrayElements(env, input, NULL) : NULL;
    jshort *out_samples = (*env)->GetShortArrayElements(env, out, NULL);
    jint result = RESAMPLER_ERR_ALLOC_FAILED;
    if (out_samples != NULL && (input == NULL || in_samples != NULL)) {
        spx_uint32_t consumed = (spx_uint32_t)first_int(env, in_len);
        spx_uint32_t written = (spx_uint32_t)first_int(env, out_len);
        result = speex_resampler_process_int((SpeexResamplerState *)(intptr_t)state, channel_index, in_samples, &consumed, out_samples, &written);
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
    jitter_buffer_destroy((JitterBuffer *)(intptr_t)handle);
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_put(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray data, jint len, jint timestamp, jint span,
    jint sequence, jint user_data)
{
    /* A packet without data carries only its timing; Speex copies len bytes, so len must be 0. */
    if (data == NULL)
        len = 0;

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
    jitter_buffer_tick((JitterBuffer *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_updateDelay(JNIEnv *env, jobject thiz, jlong handle)
{
    /* Neither packet nor start offset is needed; calling this turns off Speex's own adjustment. */
    return jitter_buffer_update_delay((JitterBuffer *)(intptr_t)handle, NULL, NULL);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_pointerTimestamp(JNIEnv *env, jobject thiz, jlong handle)
{
    return jitter_buffer_get_pointer_timestamp((JitterBuffer *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexJitterNative_ctl(
    JNIEnv *env, jobject thiz, jlong handle, jint request, jintArray value)
{
    /* The requests sent read or write one spx_int32_t. */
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
    return (jlong)(intptr_t)speex_preprocess_state_init(frame_size, sample_rate);
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexPreprocessNative_destroy(JNIEnv *env, jobject thiz, jlong state)
{
    speex_preprocess_state_destroy((SpeexPreprocessState *)(intptr_t)state);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexPreprocessNative_run(
    JNIEnv *env, jobject thiz, jlong state, jshortArray frame)
{
    jshort *samples = (*env)->GetShortArrayElements(env, frame, NULL);
    if (samples == NULL)
        return 0;
    /* Processes the frame in place and returns the voice-detected flag. */
    jint voice = speex_preprocess_run((SpeexPreprocessState *)(intptr_t)state, samples);
    (*env)->ReleaseShortArrayElements(env, frame, samples, 0);
    return voice;
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_SpeexPreprocessNative_ctlInt(
    JNIEnv *env, jobject thiz, jlong state, jint request, jintArray value)
{
    /* The requests sent (SET_DENOISE, SET_NOISE_SUPPRESS, GET_PROB) take one spx_int32_t. */
    spx_int32_t v = first_int(env, value);
    jint result = speex_preprocess_ctl((SpeexPreprocessState *)(intptr_t)state, request, &v);
    set_first_int(env, value, v);
    return result;
}
