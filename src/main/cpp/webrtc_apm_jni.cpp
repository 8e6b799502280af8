/*
 * JNI bindings of WebRtcApmNative (package koeln.becker.nomla.mumble.audio.native_) to Debian's
 * webrtc-audio-processing 0.3, whose API is C++. A handle points to an Apm below: the
 * AudioProcessing instance and one 10 ms mono AudioFrame per direction, since render and capture
 * frames come from different threads (AudioProcessing locks each direction itself).
 *
 * Version 0.3 has the older echo canceller (AEC), not EchoCanceller3, so create ignores the AEC3
 * tuning and getStatistics reports as absent (NaN) what 0.3 does not measure.
 */
#include <atomic>
#include <cmath>
#include <cstdint>
#include <jni.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

using webrtc::AudioFrame;
using webrtc::AudioProcessing;

namespace {

/* Frames are 10 ms long: sample rate / 100. */
const int kFramesPerSecond = 100;

/* Slots of getStatistics' array, as DiagnosticsHub.ERL..DELAY; kStatCount is WebRtcApmApi.STATISTICS_COUNT. */
enum { kStatErl, kStatErle, kStatDivergent, kStatDelayMedian, kStatDelayStd, kStatDelay, kStatCount };

/* The AEC reports ERL and ERLE as -100 dB until it has measured them. */
const int kUnmeasuredDb = -100;

/* GetDelayMetrics reports median and deviation as -1 until it has delay estimates. */
const int kNoDelayEstimate = -1;

/* PcmLevel's conventions: full scale reads 0 dBFS, silence -120 dBFS instead of minus infinity. */
const double kFullScale = 32768.0;
const double kSilencePower = 1e-12;

struct Apm {
    AudioProcessing *processing;
    int sample_rate;
    int frame_size;
    bool echo;
    AudioFrame render;
    AudioFrame capture;
    /* Written by the capture thread, read by whoever asks for the level. */
    std::atomic<float> capture_level_dbfs;
};

Apm *from_handle(jlong handle)
{
    return reinterpret_cast<Apm *>(static_cast<intptr_t>(handle));
}

/* Copies the first frame_size samples of samples into frame, as one mono 10 ms frame. */
void load_frame(JNIEnv *env, const Apm *apm, jshortArray samples, AudioFrame *frame)
{
    frame->UpdateFrame(0, 0, nullptr, apm->frame_size, apm->sample_rate, AudioFrame::kNormalSpeech,
                       AudioFrame::kVadUnknown, 1);
    env->GetShortArrayRegion(samples, 0, apm->frame_size, frame->data_);
}

/* RMS level of a frame in dBFS, the way PcmLevel.dbfs computes it. */
float level_dbfs(const int16_t *samples, int count)
{
    double sum = 0.0;
    for (int i = 0; i < count; i++)
        sum += static_cast<double>(samples[i]) * samples[i];
    return static_cast<float>(10.0 * std::log10(sum / count / (kFullScale * kFullScale) + kSilencePower));
}

float measured_db(int value)
{
    return value == kUnmeasuredDb ? NAN : static_cast<float>(value);
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_WebRtcApmNative_create(
    JNIEnv *env, jobject thiz, jint sample_rate, jboolean echo_cancellation, jboolean noise_suppression,
    jint noise_suppression_level, jboolean gain_control, jboolean high_pass, jfloatArray aec3_tuning)
{
    /* aec3_tuning is ignored: 0.3 has no EchoCanceller3 to tune. */
    (void)aec3_tuning;

    webrtc::Config config;
    /* No capture-to-render delay is passed in, so the AEC estimates the delay itself. */
    config.Set<webrtc::DelayAgnostic>(new webrtc::DelayAgnostic(true));
    /* 0.3 turns its experimental AGC on by default; it steers an analog mic volume Android does not expose. */
    config.Set<webrtc::ExperimentalAgc>(new webrtc::ExperimentalAgc(false));
    AudioProcessing *processing = AudioProcessing::Create(config);
    if (processing == nullptr)
        return 0;

    bool ok = true;
    if (echo_cancellation) {
        webrtc::EchoCancellation *aec = processing->echo_cancellation();
        ok = ok && aec->Enable(true) == AudioProcessing::kNoError
            && aec->enable_metrics(true) == AudioProcessing::kNoError
            && aec->enable_delay_logging(true) == AudioProcessing::kNoError;
    }
    if (noise_suppression) {
        /* Levels 0..3 are kLow, kModerate, kHigh and kVeryHigh. */
        webrtc::NoiseSuppression *ns = processing->noise_suppression();
        ok = ok && ns->set_level(static_cast<webrtc::NoiseSuppression::Level>(noise_suppression_level)) == AudioProcessing::kNoError
            && ns->Enable(true) == AudioProcessing::kNoError;
    }
    if (gain_control) {
        webrtc::GainControl *agc = processing->gain_control();
        ok = ok && agc->set_mode(webrtc::GainControl::kAdaptiveDigital) == AudioProcessing::kNoError
            && agc->Enable(true) == AudioProcessing::kNoError;
    }
    if (high_pass)
        ok = ok && processing->high_pass_filter()->Enable(true) == AudioProcessing::kNoError;
    ok = ok && processing->Initialize(sample_rate, sample_rate, sample_rate, AudioProcessing::kMono,
                                      AudioProcessing::kMono, AudioProcessing::kMono) == AudioProcessing::kNoError;
    if (!ok) {
        delete processing;
        return 0;
    }

    Apm *apm = new Apm();
    apm->processing = processing;
    apm->sample_rate = sample_rate;
    apm->frame_size = sample_rate / kFramesPerSecond;
    apm->echo = echo_cancellation;
    apm->capture_level_dbfs = NAN;
    return static_cast<jlong>(reinterpret_cast<intptr_t>(apm));
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_WebRtcApmNative_processRender(
    JNIEnv *env, jobject thiz, jlong handle, jshortArray frame)
{
    Apm *apm = from_handle(handle);
    /* The far-end frame is only analysed; it is not changed. */
    load_frame(env, apm, frame, &apm->render);
    return apm->processing->AnalyzeReverseStream(&apm->render);
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_WebRtcApmNative_processCapture(
    JNIEnv *env, jobject thiz, jlong handle, jshortArray frame)
{
    Apm *apm = from_handle(handle);
    load_frame(env, apm, frame, &apm->capture);
    /* The AEC needs a delay with each frame; delay-agnostic mode estimates its own, so 0 is passed. */
    if (apm->echo)
        apm->processing->set_stream_delay_ms(0);
    int result = apm->processing->ProcessStream(&apm->capture);
    if (result == AudioProcessing::kNoError) {
        apm->capture_level_dbfs = level_dbfs(apm->capture.data_, apm->frame_size);
        env->SetShortArrayRegion(frame, 0, apm->frame_size, apm->capture.data_);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_WebRtcApmNative_frameSize(JNIEnv *env, jobject thiz, jlong handle)
{
    return from_handle(handle)->frame_size;
}

JNIEXPORT jfloat JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_WebRtcApmNative_lastCaptureLevelDbfs(JNIEnv *env, jobject thiz, jlong handle)
{
    /* NaN until the first capture frame has been processed. */
    return from_handle(handle)->capture_level_dbfs;
}

JNIEXPORT jint JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_WebRtcApmNative_getStatistics(
    JNIEnv *env, jobject thiz, jlong handle, jfloatArray out)
{
    Apm *apm = from_handle(handle);
    /* Without the echo canceller there is nothing to report. */
    if (!apm->echo)
        return 0;
    webrtc::EchoCancellation *aec = apm->processing->echo_cancellation();
    webrtc::EchoCancellation::Metrics metrics;
    if (aec->GetMetrics(&metrics) != AudioProcessing::kNoError)
        return 0;
    int median = kNoDelayEstimate;
    int deviation = kNoDelayEstimate;
    /* The fraction of poor delay estimates is not the divergent-filter fraction; it is not used. */
    float poor_delays = 0.0f;
    if (aec->GetDelayMetrics(&median, &deviation, &poor_delays) != AudioProcessing::kNoError)
        median = deviation = kNoDelayEstimate;

    float stats[kStatCount];
    stats[kStatErl] = measured_db(metrics.echo_return_loss.instant);
    stats[kStatErle] = measured_db(metrics.echo_return_loss_enhancement.instant);
    /* 0.3 reports neither the divergent-filter fraction nor a current delay (only median and deviation). */
    stats[kStatDivergent] = NAN;
    stats[kStatDelayMedian] = median == kNoDelayEstimate ? NAN : static_cast<float>(median);
    stats[kStatDelayStd] = deviation == kNoDelayEstimate ? NAN : static_cast<float>(deviation);
    stats[kStatDelay] = NAN;
    /* Before the AEC has measured anything there are no statistics yet. */
    if (std::isnan(stats[kStatErl]) && std::isnan(stats[kStatErle]) && std::isnan(stats[kStatDelayMedian]))
        return 0;
    env->SetFloatArrayRegion(out, 0, kStatCount, stats);
    return kStatCount;
}

JNIEXPORT void JNICALL
Java_koeln_becker_nomla_mumble_audio_native_1_WebRtcApmNative_destroy(JNIEnv *env, jobject thiz, jlong handle)
{
    Apm *apm = from_handle(handle);
    delete apm->processing;
    delete apm;
}

}  // extern "C"
