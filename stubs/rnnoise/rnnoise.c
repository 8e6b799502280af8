/*
 * STAND-IN for RNNoise, which has no Debian package (see rnnoise.h): passes each frame through
 * unchanged and reports a voice probability from the frame's energy. No neural network, no
 * denoising.
 */
#include <math.h>
#include <stdlib.h>

#include "rnnoise.h"

/* RNNoise's frame: 10 ms at 48 kHz. */
#define FRAME_SIZE 480

/* Full scale of the 16-bit sample scale the frames use. */
#define FULL_SCALE 32768.0

/* Levels, in dBFS, that map to probability 0 (at or below) and 1 (at or above). */
#define SILENT_DBFS (-60.0)
#define VOICE_DBFS (-20.0)

/* Added to the power ratio so that a silent frame reads -120 dBFS instead of minus infinity. */
#define SILENCE_POWER 1e-12

/* The stand-in keeps no state; the struct exists only so that a handle is a real allocation. */
struct DenoiseState {
    char unused;
};

DenoiseState *rnnoise_create(RNNModel *model)
{
    (void)model;
    return calloc(1, sizeof(DenoiseState));
}

void rnnoise_destroy(DenoiseState *st)
{
    free(st);
}

float rnnoise_process_frame(DenoiseState *st, float *out, const float *in)
{
    double sum = 0.0;
    for (int i = 0; i < FRAME_SIZE; i++) {
        sum += (double)in[i] * in[i];
        out[i] = in[i];
    }
    (void)st;
    double dbfs = 10.0 * log10(sum / FRAME_SIZE / (FULL_SCALE * FULL_SCALE) + SILENCE_POWER);
    double probability = (dbfs - SILENT_DBFS) / (VOICE_DBFS - SILENT_DBFS);
    if (probability < 0.0)
        probability = 0.0;
    if (probability > 1.0)
        probability = 1.0;
    return (float)probability;
}
