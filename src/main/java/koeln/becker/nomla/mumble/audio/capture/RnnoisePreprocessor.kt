package koeln.becker.nomla.mumble.audio.capture

private const val WHAT = "the rnnoise denoiser"
