package koeln.becker.nomla.mumble.diagnostics

import koeln.becker.nomla.mumble.audio.AudioWorker
import koeln.becker.nomla.mumble.audio.PcmPlaybackSink
import koeln.becker.nomla.mumble.audio.PcmPlaybackSinkFactory
import koeln.becker.nomla.mumble.audio.releaseAfter
import koeln.becker.nomla.mumble.exception.AudioInitializationException
import koeln.becker.nomla.mumble.util.NomlaLog

/** Chunks written per second, i.e. 10 ms chunks. */
private const val CHUNKS_PER_SECOND = 100

/** How long [TrackPlayer.stop] waits for the playback worker before the sink is released. */
private const val JOIN_TIMEOUT_MS = 500L

private const val MS_PER_SECOND = 1_000L

private const val TAG = "TrackPlayer"

/** Silence written after the last sample before the sink is stopped. */
private const val TAIL_MS = 250

/** Thread name the playback worker runs under. */
private const val THREAD_NAME = "nomla-diagnostics-playback"

/**
 * Local playback of a [CapturedTrack]: opens a sink on the given stream when playback starts, writes the
 * samples on its own [AudioWorker] through [PcmPlaybackSink.write], and reports the position reached through
 * `onPosition`. The sink opens at the track's own sample rate, so nothing is resampled.
 *
 * @property sinkFactory opens playback sinks.
 * @property stream the stream id the sink opens on.
 */
class TrackPlayer(private val sinkFactory: PcmPlaybackSinkFactory, private val stream: Int) {
    private var sink: PcmPlaybackSink? = null
    private var worker: AudioWorker? = null

    /**
     * Stops any current playback, then starts writing [track] on a new playback worker.
     *
     * @param fromMs stream position to start at — pausing passes the position reached.
     * @param onPosition current stream position in ms, per written chunk, from the playback worker.
     * @param onEnd playback finished without being stopped; also called at once when no sink can be opened.
     */
    fun play(track: CapturedTrack, fromMs: Long = 0L, onPosition: (Long) -> Unit, onEnd: () -> Unit) {
        // Stopping first means one player never has two workers writing, and the previous sink is
        // released before the new one opens.
        stop()
        val opened = try {
            sinkFactory.open(stream, track.sampleRate)
        } catch (e: AudioInitializationException) {
            NomlaLog.w(TAG, "no sink at ${track.sampleRate} Hz: ${e.message}")
            null
        } catch (e: UnsupportedOperationException) {
            NomlaLog.w(TAG, "no sink at ${track.sampleRate} Hz: ${e.message}")
            null
        }
        if (opened == null) {
            onEnd() // no sink: report the end right away
            return
        }
        // Turns the start position into a sample index, e.g. 1500 ms at 48000 Hz is 72000. It is
        // clamped to the track, so a negative start plays from 0 and a start past the end writes
        // nothing and goes straight to the tail.
        val startIndex = (fromMs * track.sampleRate / MS_PER_SECOND).coerceIn(0, track.samples.size.toLong()).toInt()
        val playing = AudioWorker(THREAD_NAME)
        // Both fields are set before the worker starts, so stop() can reach the worker and the
        // sink.
        worker = playing
        sink = opened
        playing.start { isRunning ->
            run(opened, track, startIndex, isRunning, onPosition)
            // isRunning() is checked again after the run, so a stopped playback does not report an
            // end.
            if (isRunning()) onEnd()
        }
    }

    /** Writes the track and drains the sink; a sink failure just ends playback. */
    private fun run(
        sink: PcmPlaybackSink,
        track: CapturedTrack,
        startIndex: Int,
        isRunning: () -> Boolean,
        onPosition: (Long) -> Unit,
    ) {
        try {
            // The silence tail and sink.stop() follow only a complete write; a cut-short write
            // skips both.
            if (write(sink, track, startIndex, isRunning, onPosition) && isRunning()) drain(sink, track.sampleRate, isRunning)
        } catch (e: RuntimeException) {
            NomlaLog.w(TAG, "playback ended by the sink: $e")
        }
    }

    /**
     * Writes [track] from [startIndex] in ~10 ms chunks; reports the position it reached in ms through [onPosition].
     * Returns whether every sample was written.
     */
    private fun write(
        sink: PcmPlaybackSink,
        track: CapturedTrack,
        startIndex: Int,
        isRunning: () -> Boolean,
        onPosition: (Long) -> Unit,
    ): Boolean {
        val rate = track.sampleRate
        val samples = track.samples
        // One chunk holds rate / 100 samples, e.g. 480 at 48 kHz. It is at least 1, so rates below
        // 100 Hz still advance.
        val chunk = ShortArray((rate / CHUNKS_PER_SECOND).coerceAtLeast(1))
        sink.play()
        var index = startIndex
        while (isRunning() && index < samples.size) {
            val want = chunk.size.coerceAtMost(samples.size - index)
            samples.copyInto(chunk, 0, index, index + want)
            val written = sink.write(chunk, want)
            if (written <= 0) return false // sink gone
            // The index advances by what the sink took, not by what was offered, so the next pass
            // resends what a partial write left over.
            index += written
            // Position comes from the samples written: index 72000 at 48000 Hz reports 1500 ms.
            onPosition(index * MS_PER_SECOND / rate)
        }
        return index >= samples.size
    }

    /** Writes [TAIL_MS] of silence, then stops the sink. */
    private fun drain(sink: PcmPlaybackSink, rate: Int, isRunning: () -> Boolean) {
        val silence = ShortArray((rate / CHUNKS_PER_SECOND).coerceAtLeast(1))
        // The tail length in samples: 48000 * 250 / 1000 = 12000.
        var remaining = rate * TAIL_MS / 1000
        while (isRunning() && remaining > 0) {
            val written = sink.write(silence, silence.size.coerceAtMost(remaining))
            if (written <= 0) break
            remaining -= written
        }
        sink.stop()
    }

    /** Stops playback and closes the sink; a no-op when idle. */
    fun stop() {
        val playing = worker ?: return
        val playingSink = sink
        // The fields are cleared before waiting, so a second stop() returns at once.
        worker = null
        sink = null
        // pause() releases a worker blocked in a sink write so the stop does not wait the full timeout;
        // the sink is shut down once the worker has finished.
        playing.stop(JOIN_TIMEOUT_MS) { playingSink?.pause() }
        releaseAfter(listOf(playing)) { playingSink?.shutdown() }
    }
}
