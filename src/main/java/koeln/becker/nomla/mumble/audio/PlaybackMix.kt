package koeln.becker.nomla.mumble.audio

/** Log tag for playback mixing. */
private const val TAG = "PlaybackMix"
