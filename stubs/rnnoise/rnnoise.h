/*
 * STAND-IN for RNNoise (https://gitlab.xiph.org/xiph/rnnoise), which has no Debian package. It
 * declares only the RNNoise calls nomla_native makes, with RNNoise's signatures, and does not
 * denoise: rnnoise_process_frame copies the frame unchanged and reports a voice probability taken
 * from the frame's energy. Replace it with the real library to get RNNoise's denoising.
 */
#ifndef RNNOISE_H
#define RNNOISE_H

typedef struct DenoiseState DenoiseState;
typedef struct RNNModel RNNModel;

/* model is ignored (RNNoise's NULL means its built-in model). Returns NULL if out of memory. */
DenoiseState *rnnoise_create(RNNModel *model);

void rnnoise_destroy(DenoiseState *st);

/*
 * Copies one frame (480 samples, 10 ms at 48 kHz) of in to out; samples are floats on the 16-bit
 * scale (±32768). Returns a voice probability in 0..1 that grows linearly with the frame's level
 * between -60 and -20 dBFS.
 */
float rnnoise_process_frame(DenoiseState *st, float *out, const float *in);

#endif
