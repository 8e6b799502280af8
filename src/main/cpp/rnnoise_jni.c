/*
 * JNI bindings of RnnoiseNative (package koeln.becker.nomla.mumble.audio.native_) to the RNNoise
 * API. This build links the stand-in in stubs/rnnoise, which passes audio through.
 */
#include <math.h>
#include <stdint.h>
#include <jni.h>
#include <rnnoise.h>

/* RNNoise's fixed frame, 10 ms at 48 kHz: RnnoiseNative.FRAME_SIZE. */
#define FRAME_SIZE 480

JNIEXPORT jlong JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_RnnoiseNative_create(JNIEnv *env, jobject thiz)
{
    /* NULL selects RNNoise's built-in model. */
    return (jlong)(intptr_t)rnnoise_create(NULL);
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_RnnoiseNative_destroy(JNIEnv *env, jobject thiz, jlong handle)
{
    rnnoise_destroy((DenoiseState *)(intptr_t)handle);
}

JNIEXPORT jfloat JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_RnnoiseNative_processFrame(
    JNIEnv *env, jobject thiz, jlong handle, jshortArray frame)
{
    /* RNNoise takes floats on the 16-bit scale, not normalized to ±1. */
    jshort samples[FRAME_SIZE];
    float in[FRAME_SIZE];
    float out[FRAME_SIZE];
    (*env)->GetShortArrayRegion(env, frame, 0, FRAME_SIZE, samples);
    for (int i = 0; i < FRAME_SIZE; i++)
        in[i] = samples[i];

    float probability = rnnoise_process_frame((DenoiseState *)(intptr_t)handle, out, in);

    /* The denoised frame replaces the input, rounded and clamped to 16 bits. */
    for (int i = 0; i < FRAME_SIZE; i++) {
        float v = roundf(out[i]);
        samples[i] = (jshort)(v > 32767.0f ? 32767.0f : v < -32768.0f ? -32768.0f : v);
    }
    (*env)->SetShortArrayRegion(env, frame, 0, FRAME_SIZE, samples);
    return probability;
}
