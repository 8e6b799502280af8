package koeln.becker.nomla.mumble.diagnostics

import java.util.concurrent.CancellationException

import koeln.becker.nomla.mumble.diagnostics.export.SentTrackDecoder
import koeln.becker.nomla.mumble.diagnostics.export.TrackAssembler
import koeln.becker.nomla.mumble.model.ServerSettings
import koeln.becker.nomla.mumble.protocol.ServerCommands
import koeln.becker.nomla.mumble.util.NomlaLog

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Starts, drives, and aborts a [DiagnosticsHub] recording.
 *
 * The environment enters as plain lambdas (`postDelayed` schedules `finish` and returns a
 * canceller), and the blocking freeze-and-decode export runs on [exportDispatcher].
 */
class RecordingController(
    private val hub: DiagnosticsHub,
    private val commands: () -> ServerCommands?,
    private val serverSettings: () -> ServerSettings?,
    private val selfRecording: () -> Boolean?,
    private val route: () -> RouteInfo?,
    private val postDelayed: (millis: Long, task: () -> Unit) -> () -> Unit,
    private val elapsed: () -> Long,
    private val epochMs: () -> Long,
    private val decoder: SentTrackDecoder,
    private val scope: CoroutineScope,
    private val exportDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Whether this controller raised the server-side self-recording flag; it goes up only once
     * the capture is armed.
     */
    private var flagOn = false

    /** Bumped on abort so that a stale timer or export does not touch a newer recording. */
    private var generation = 0
    private var running: Running? = null
    private val state = MutableStateFlow<RecordingState>(RecordingState.Idle())

    /** The current recording state. */
    val recording: StateFlow<RecordingState> = state.asStateFlow()

    /**
     * Starts a [seconds] recording, or returns why it was refused.
     */
    fun startRecording(seconds: Int): RecordingStart {
        // refusalFor runs first, and only when it returns null are a finished capture dropped and
        // the hub armed, so a precondition refusal leaves state and hub untouched.
        val refusal = refusalFor(seconds) ?: dropFinishedThenArm(seconds)
        if (refusal != null) {
            return RecordingStart.Refused(refusal)
        }
        // The timer closure compares against this value, so any later abort (which bumps
        // generation) turns a pending timer into a no-op.
        val recordingGeneration = ++generation
        val startedAtEpochMs = epochMs()
        val startedElapsedMs = elapsed()
        val routeAtStart = route()
        // Set only once arming has succeeded, so an OUT_OF_MEMORY refusal never leaves a flag to
        // lower.
        flagOn = true
        commands()?.setSelfRecording(true)
        // MS_PER_SECOND is a Long, so the product is Long: 30 seconds gives 30000 ms.
        val cancelTimer = postDelayed(seconds * MS_PER_SECOND) {
            if (generation == recordingGeneration) finish()
        }
        running = Running(seconds, startedAtEpochMs, routeAtStart, cancelTimer)
        state.value = RecordingState.Recording(startedElapsedMs, seconds)
        return RecordingStart.Started
    }

    /** Aborts a running recording and ends the server-side flag. */
    fun cancelRecording() {
        // After finish() the state stays Recording until the export completes, so cancelling then
        // also discards the pending export result.
        if (state.value !is RecordingState.Recording) return
        abort()
        endFlag()
        state.value = RecordingState.Idle(AbortReason.CANCELLED)
    }

    /** Clears a finished recording from the state. Idle and running are untouched. */
    fun discardRecording() {
        if (state.value !is RecordingState.Finished) return
        state.value = RecordingState.Idle()
    }

    /**
     * The link went away: the running recording is lost and the server flag has died with it.
     * An already [RecordingState.Finished] capture stays, and [flagOn] is cleared
     * unconditionally, because it describes the dead connection.
     */
    fun onDisconnected() {
        // Cleared before the state check, so it also resets when Idle or Finished.
        flagOn = false
        // As with cancel, a disconnect during the export discards its result.
        if (state.value !is RecordingState.Recording) return
        abort()
        state.value = RecordingState.Idle(AbortReason.DISCONNECTED)
    }

    /**
     * The preconditions for a new recording, or null when all of them hold.
     */
    private fun refusalFor(seconds: Int): RecordingRefusal? {
        val settings = serverSettings()
        // The order decides which refusal is reported when several apply; the duration is checked
        // first.
        return when {
            seconds !in DiagnosticsLimits.DURATIONS_SECONDS -> RecordingRefusal.INVALID_DURATION
            state.value is RecordingState.Recording -> RecordingRefusal.ALREADY_RECORDING
            commands() == null -> RecordingRefusal.NOT_CONNECTED
            settings == null -> RecordingRefusal.NOT_READY
            !settings.recordingAllowed -> RecordingRefusal.SERVER_FORBIDS
            else -> null
        }
    }

    /**
     * Drops a [RecordingState.Finished] capture from the state, then arms the hub.
     */
    private fun dropFinishedThenArm(seconds: Int): RecordingRefusal? {
        // The finished capture is dropped even when the arming that follows is refused.
        discardRecording()
        return arm(seconds)
    }

    /**
     * Arms the hub. Returns the refusal rather than throwing when the heap is exhausted.
     */
    private fun arm(seconds: Int): RecordingRefusal? = try {
        hub.arm(seconds)
        null
    } catch (_: OutOfMemoryError) {
        RecordingRefusal.OUT_OF_MEMORY
    }

    private fun abort() {
        // Invalidates both a pending timer and an export still in flight.
        ++generation
        running?.cancelTimer?.invoke()
        running = null
        hub.disarm()
    }

    private fun endFlag() {
        // Lowers the flag only if this controller raised it, so repeated calls send at most one
        // command.
        if (!flagOn) return
        flagOn = false
        commands()?.setSelfRecording(false)
    }

    private fun finish() {
        val run = running ?: return
        running = null
        val armed = hub.disarm()
        // Read before endFlag lowers the flag, so it reflects the server during the recording.
        val serverShowedRecording = selfRecording() == true
        endFlag()
        if (armed == null) {
            // No export follows, so the generation is bumped here instead.
            generation++
            state.value = RecordingState.Idle(AbortReason.FAILED)
            return
        }
        // Captured after any bump, so a later abort or disconnect makes the check below discard
        // the result.
        val recordingGeneration = generation
        scope.launch {
            val capture = export(armed, run, serverShowedRecording)
            if (generation != recordingGeneration) return@launch
            state.value = if (capture == null) {
                RecordingState.Idle(AbortReason.FAILED)
            } else {
                RecordingState.Finished(capture)
            }
        }
    }

    /**
     * Freezes the capture and decodes it on [exportDispatcher]; returns null when the export fails.
     */
    private suspend fun export(
        armed: ArmedRecording,
        run: Running,
        serverShowedRecording: Boolean,
    ): DiagnosticCapture? = try {
        withContext(exportDispatcher) { freeze(armed, run, serverShowedRecording) }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Exception) {
        NomlaLog.e(TAG, "The recording could not be exported", failure)
        null
    } catch (failure: OutOfMemoryError) {
        NomlaLog.e(TAG, "The recording does not fit into memory for its export", failure)
        null
    } catch (failure: LinkageError) {
        // libopus could not be loaded: there is no decoder, so there is no recording either.
        NomlaLog.e(TAG, "The recording could not be decoded: libopus is unavailable", failure)
        null
    }

    /**
     * Assembles the capture, blocking: decodes the sent stage with [decoder] and assembles
     * every track. [run] carries the requested duration and the route captured at start.
     */
    private fun freeze(
        armed: ArmedRecording,
        run: Running,
        serverShowedRecording: Boolean,
    ): DiagnosticCapture {
        val origin = armed.t0Nanos
        val recordingDuration = armed.durationNanos
        val tracks = ArrayList<CapturedTrack>()
        val pcmRings = ArrayList<PcmRing>()
        for (stage in SendStage.entries) {
            // The sent stage is decoded, not assembled, is skipped when empty, and contributes no
            // overflow count.
            if (stage == SendStage.SENT) {
                val sent = armed.sent.freeze()
                if (sent.count > 0) tracks += decoder.decode(sent, origin, recordingDuration)
            } else {
                val ring = armed.ring(stage)
                pcmRings += ring
                tracks += TrackAssembler.assemble(stage.trackId, ring.freeze(), origin, recordingDuration, true)
            }
        }
        pcmRings += armed.mix
        tracks += TrackAssembler.assemble("7_mix", armed.mix.freeze(), origin, recordingDuration, false)
        armed.freezeSpeakers().forEach { (speakerId, frozen) ->
            tracks += TrackAssembler.assemble(speakerId, frozen, origin, recordingDuration, false)
        }
        // Every speaker ring slot counts toward the overflow maximum, whether or not its speaker
        // got a track.
        for (slot in 0 until DiagnosticsLimits.SPEAKER_SLOTS) pcmRings += armed.speakerRing(slot)

        // pcmRings always holds the mix, so maxOf never sees an empty list.
        return DiagnosticCapture(
            startedAtEpochMs = run.startedAtEpochMs,
            durationMs = run.seconds * MS_PER_SECOND,
            tracks = tracks,
            tables = listOf(
                armed.frames.freeze(origin),
                armed.playback.freeze(origin),
                armed.speakers.freeze(origin),
                armed.freezePackets(),
                armed.network.freeze(origin),
            ),
            events = armed.events.freeze(origin),
            pipelines = armed.pipelines,
            serverShowedRecording = serverShowedRecording,
            speakersWithoutTrack = armed.speakersWithoutTrack,
            droppedFrames = pcmRings.maxOf(PcmRing::overflowFrames),
            route = run.route,
        )
    }

    /** A recording in progress and what its export is built from. */
    private class Running(
        val seconds: Int,
        val startedAtEpochMs: Long,
        val route: RouteInfo?,
        val cancelTimer: () -> Unit,
    )

    private companion object {
        const val TAG = "RecordingController"
        const val MS_PER_SECOND = 1000L
    }
}
