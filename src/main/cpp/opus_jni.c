/*
 * JNI bindings of OpusEncoderNative and OpusDecoderNative (package koeln.becker.nomla.mumble.audio.native_)
 * to libopus. A handle points to a small struct that keeps the channel count next to the Opus
 * state, because Opus cannot be asked for it and the array checks need it.
 */
#include <stdint.h>
#include <stdlib.h>
#include <jni.h>
#include <opus.h>

#include "jni_util.h"

typedef struct {
    OpusEncoder *encoder;
    int channels;
} Encoder;

typedef struct {
    OpusDecoder *decoder;
    int channels;
} Decoder;

/* Writes status into error[0], when the array has a slot for it. */
static void put_error(JNIEnv *env, jintArray error, int status)
{
    jint value = status;
    if ((*env)->GetArrayLength(env, error) > 0)
        (*env)->SetIntArrayRegion(env, error, 0, 1, &value);
}

/* ---- OpusEncoderNative ---- */

JNIEXPORT jlong JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusEncoderNative_create(
    JNIEnv *env, jobject thiz, jint sample_rate, jint channels, jint application, jintArray error)
{
    int status = OPUS_OK;
    OpusEncoder *encoder = opus_encoder_create(sample_rate, channels, application, &status);
    Encoder *handle = NULL;
    if (encoder != NULL) {
        handle = malloc(sizeof *handle);
        if (handle == NULL) {
            opus_encoder_destroy(encoder);
            status = OPUS_ALLOC_FAIL;
        } else {
            handle->encoder = encoder;
            handle->channels = channels;
        }
    }
    put_error(env, error, status);
    return (jlong)(intptr_t)handle;
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusEncoderNative_destroy(JNIEnv *env, jobject thiz, jlong state)
{
    Encoder *handle = (Encoder *)(intptr_t)state;
    if (handle == NULL)
        return;
    opus_encoder_destroy(handle->encoder);
    free(handle);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusEncoderNative_encode(
    JNIEnv *env, jobject thiz, jlong state, jshortArray pcm, jint frame_size, jbyteArray out, jint max_bytes)
{
    Encoder *handle = (Encoder *)(intptr_t)state;
    if (!nomla_check_handle(env, state)
        || !nomla_check_range(env, (*env)->GetArrayLength(env, pcm), 0, (jlong)frame_size * handle->channels)
        || !nomla_check_range(env, (*env)->GetArrayLength(env, out), 0, max_bytes))
        return OPUS_BAD_ARG;

    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *packet = (*env)->GetByteArrayElements(env, out, NULL);
    jint result = OPUS_ALLOC_FAIL;
    if (samples != NULL && packet != NULL)
        result = opus_encode(handle->encoder, samples, frame_size, (unsigned char *)packet, max_bytes);
    /* pcm is only read; out is copied back. */
    if (samples != NULL)
        (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    if (packet != NULL)
        (*env)->ReleaseByteArrayElements(env, out, packet, 0);
    return result;
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusEncoderNative_ctlSetInt(
    JNIEnv *env, jobject thiz, jlong state, jint request, jint value)
{
    Encoder *handle = (Encoder *)(intptr_t)state;
    if (!nomla_check_handle(env, state))
        return OPUS_BAD_ARG;
    /*
     * Opus numbers its SET requests even and its GET requests odd. A GET request would take value
     * for a pointer and write through it, so only even requests, which take an opus_int32, pass.
     */
    if (request % 2 != 0)
        return OPUS_UNIMPLEMENTED;
    return opus_encoder_ctl(handle->encoder, request, (opus_int32)value);
}

/* ---- OpusDecoderNative ---- */

JNIEXPORT jlong JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusDecoderNative_create(
    JNIEnv *env, jobject thiz, jint sample_rate, jint channels, jintArray error)
{
    int status = OPUS_OK;
    OpusDecoder *decoder = opus_decoder_create(sample_rate, channels, &status);
    Decoder *handle = NULL;
    if (decoder != NULL) {
        handle = malloc(sizeof *handle);
        if (handle == NULL) {
            opus_decoder_destroy(decoder);
            status = OPUS_ALLOC_FAIL;
        } else {
            handle->decoder = decoder;
            handle->channels = channels;
        }
    }
    put_error(env, error, status);
    return (jlong)(intptr_t)handle;
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusDecoderNative_destroy(JNIEnv *env, jobject thiz, jlong state)
{
    Decoder *handle = (Decoder *)(intptr_t)state;
    if (handle == NULL)
        return;
    opus_decoder_destroy(handle->decoder);
    free(handle);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusDecoderNative_decodeFloat(
    JNIEnv *env, jobject thiz, jlong state, jbyteArray data, jint offset, jint len,
    jfloatArray out, jint frame_size, jint decode_fec)
{
    Decoder *handle = (Decoder *)(intptr_t)state;
    if (!nomla_check_handle(env, state)
        || (data != NULL && !nomla_check_range(env, (*env)->GetArrayLength(env, data), offset, len))
        || !nomla_check_range(env, (*env)->GetArrayLength(env, out), 0, (jlong)frame_size * handle->channels))
        return OPUS_BAD_ARG;

    /* Without data Opus conceals a lost packet of frame_size samples. */
    jbyte *bytes = data != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    jfloat *pcm = (*env)->GetFloatArrayElements(env, out, NULL);
    jint result = OPUS_ALLOC_FAIL;
    if (pcm != NULL && (data == NULL || bytes != NULL)) {
        const unsigned char *packet = bytes != NULL ? (const unsigned char *)bytes + offset : NULL;
        result = opus_decode_float(handle->decoder, packet, bytes != NULL ? len : 0, pcm, frame_size, decode_fec);
    }
    if (bytes != NULL)
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (pcm != NULL)
        (*env)->ReleaseFloatArrayElements(env, out, pcm, 0);
    return result;
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusDecoderNative_packetGetNbFrames(
    JNIEnv *env, jobject thiz, jbyteArray packet, jint len)
{
    if (!nomla_check_range(env, (*env)->GetArrayLength(env, packet), 0, len))
        return OPUS_BAD_ARG;
    jbyte *bytes = (*env)->GetByteArrayElements(env, packet, NULL);
    if (bytes == NULL)
        return OPUS_ALLOC_FAIL;
    jint result = opus_packet_get_nb_frames((const unsigned char *)bytes, len);
    (*env)->ReleaseByteArrayElements(env, packet, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusDecoderNative_packetGetSamplesPerFrame(
    JNIEnv *env, jobject thiz, jbyteArray packet, jint sample_rate)
{
    /* Opus reads only the first byte, the TOC; an empty packet has none. */
    if ((*env)->GetArrayLength(env, packet) < 1)
        return OPUS_INVALID_PACKET;
    jbyte toc;
    (*env)->GetByteArrayRegion(env, packet, 0, 1, &toc);
    return opus_packet_get_samples_per_frame((const unsigned char *)&toc, sample_rate);
}
