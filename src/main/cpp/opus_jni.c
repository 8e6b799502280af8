/*
 * JNI bindings of OpusEncoderNative and OpusDecoderNative (package koeln.becker.nomla.mumble.audio.native_)
 * to libopus. A handle is the OpusEncoder or OpusDecoder itself.
 */
#include <stdint.h>
#include <jni.h>
#include <opus.h>

/* Writes status into error[0]. */
static void put_error(JNIEnv *env, jintArray error, int status)
{
    jint value = status;
    (*env)->SetIntArrayRegion(env, error, 0, 1, &value);
}

/* ---- OpusEncoderNative ---- */

JNIEXPORT jlong JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusEncoderNative_create(
    JNIEnv *env, jobject thiz, jint sample_rate, jint channels, jint application, jintArray error)
{
    int status = OPUS_OK;
    OpusEncoder *encoder = opus_encoder_create(sample_rate, channels, application, &status);
    put_error(env, error, status);
    return (jlong)(intptr_t)encoder;
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusEncoderNative_destroy(JNIEnv *env, jobject thiz, jlong state)
{
    opus_encoder_destroy((OpusEncoder *)(intptr_t)state);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusEncoderNative_encode(
    JNIEnv *env, jobject thiz, jlong state, jshortArray pcm, jint frame_size, jbyteArray out, jint max_bytes)
{
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *packet = (*env)->GetByteArrayElements(env, out, NULL);
    jint result = OPUS_ALLOC_FAIL;
    if (samples != NULL && packet != NULL)
        result = opus_encode((OpusEncoder *)(intptr_t)state, samples, frame_size, (unsigned char *)packet, max_bytes);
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
    /* Only SET requests are sent, each taking an opus_int32. */
    return opus_encoder_ctl((OpusEncoder *)(intptr_t)state, request, (opus_int32)value);
}

/* ---- OpusDecoderNative ---- */

JNIEXPORT jlong JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusDecoderNative_create(
    JNIEnv *env, jobject thiz, jint sample_rate, jint channels, jintArray error)
{
    int status = OPUS_OK;
    OpusDecoder *decoder = opus_decoder_create(sample_rate, channels, &status);
    put_error(env, error, status);
    return (jlong)(intptr_t)decoder;
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusDecoderNative_destroy(JNIEnv *env, jobject thiz, jlong state)
{
    opus_decoder_destroy((OpusDecoder *)(intptr_t)state);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_OpusDecoderNative_decodeFloat(
    JNIEnv *env, jobject thiz, jlong state, jbyteArray data, jint offset, jint len,
    jfloatArray out, jint frame_size, jint decode_fec)
{
    /* Without data Opus conceals a lost packet of frame_size samples. */
    jbyte *bytes = data != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    jfloat *pcm = (*env)->GetFloatArrayElements(env, out, NULL);
    jint result = OPUS_ALLOC_FAIL;
    if (pcm != NULL && (data == NULL || bytes != NULL)) {
        const unsigned char *packet = bytes != NULL ? (const unsigned char *)bytes + offset : NULL;
        result = opus_decode_float((OpusDecoder *)(intptr_t)state, packet, bytes != NULL ? len : 0, pcm, frame_size, decode_fec);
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
    /* Opus reads only the first byte, the TOC. */
    jbyte toc;
    (*env)->GetByteArrayRegion(env, packet, 0, 1, &toc);
    return opus_packet_get_samples_per_frame((const unsigned char *)&toc, sample_rate);
}
