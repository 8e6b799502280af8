package koeln.becker.nomla.mumble.audio

import android.media.AudioTimestamp
import android.media.AudioTrack

import koeln.becker.nomla.mumble.diagnostics.PlaybackTaps

/**
 * Debug taps around the mixed [AudioTrack] write.
 */
internal class MixTap(
    private val taps: PlaybackTaps,
) {
    private val stamp = AudioTimestamp()
    private var mixesSinceStamp = 0

    /** Frames accepted by the track; paired with the track's output timestamp. */
    private var writtenFrames = 0L

    fun onWritten(
        track: AudioTrack,
        pcm: ShortArray,
        length: Int,
        played: Boolean,
        written: Int,
    ) {
        // Counted before the active check so the total stays right while taps are off; negative
        // error results are never added.
        if (written > 0) writtenFrames += written.toLong()
        if (!taps.isActive()) return
        // Underrun count and buffer size come straight from the track.
        taps.onMix(
            pcm = pcm,
            length = length,
            played = played,
            underruns = track.underrunCount,
            trackFrames = track.bufferSizeInFrames,
        )
        // Polled once every 50 mixes while taps are active; getTimestamp returns false until the
        // track can report a position.
        if (++mixesSinceStamp >= 50) {
            mixesSinceStamp = 0
            if (track.getTimestamp(stamp)) {
                taps.onOutputTimestamp(writtenFrames, stamp.framePosition, stamp.nanoTime)
            }
        }
    }
}
