/*
 * Builds the plain-text README that goes into a diagnostics recording. It holds a glossary of CSV
 * columns for each file and a glossary of events, both as ordered lists of name–description pairs.
 * The per-stage level columns are generated from the SendStage entries and inserted into the
 * frames list, between the capture columns and the voice detector columns. text() joins the fixed
 * intro, each file's columns and the event list into one string. All values are built once, when
 * the object is initialized, and never change after that.
 */
package koeln.becker.nomla.diagnostics

import koeln.becker.nomla.mumble.diagnostics.SendStage

/**
 * The recording's README: an overview of its files and tracks, and a glossary of every CSV
 * column and event.
 *
 * Nothing here is translated.
 */
object DiagnosticReadme {

    /**
     * The time column of frames.csv. The other files write the same "t_ms" literal directly, so
     * renaming this constant renames only that one column.
     */
    private const val T_MS = "t_ms"

    /** The per-track levels, once per send stage. */
    private val STAGE_COLUMNS: List<Pair<String, String>> =
        SendStage.entries.flatMap { stage ->
            val tap = stage.name.lowercase()
            // The column prefix is the lowercased enum name, while the description uses the
            // stage's trackId. For example, an entry named FOO yields foo_rms_dbfs, foo_peak_dbfs
            // and foo_clipped. STAGE_COLUMNS must stay declared above COLUMNS, because object
            // properties that are not const are initialized top-down and COLUMNS reads this list
            // while it is being built.
            val trackId = stage.trackId
            // Each stage adds exactly three columns, always in the order rms, peak, clipped.
            // flatMap keeps the declaration order of SendStage.entries, so n stages give 3n
            // columns grouped by stage. Adding or reordering an enum entry changes the documented
            // column order in the same way.
            listOf(
                "${tap}_rms_dbfs" to "RMS level of the $trackId tap in this frame, dBFS",
                "${tap}_peak_dbfs" to "peak level of the $trackId tap in this frame, dBFS",
                "${tap}_clipped" to
                    "samples of the $trackId tap at full scale in this frame",
            )
        }

    /**
     * CSV file (without `.csv`) → its columns, each as column name and what the column holds.
     *
     * The per-track levels repeat for every send stage ([STAGE_COLUMNS]).
     */
    val COLUMNS: Map<String, List<Pair<String, String>>> = linkedMapOf(
        "frames" to listOf(
            T_MS to "time of the capture frame (its end), ms since the recording start",
            "send_allowed" to "1 if sending was allowed (not muted, push-to-talk held or not in " +
                "use), else 0; at 0 these columns of the row are empty: transmit, every " +
                "*_rms_dbfs, *_peak_dbfs and *_clipped, and vad_probability, vad_level_dbfs, " +
                "vad_floor_dbfs, vad_speech_dbfs, vad_threshold_dbfs, vad_open, vad_holding, " +
                "vad_too_close",
            "transmit" to
                "1 if the input mode's gate was open for this frame; empty while send_allowed is 0",
            "muted" to "1 if you were muted",
            "read_samples" to "samples the microphone read returned",
            "expected_samples" to "samples a full 10 ms frame has at the microphone's rate",
            "read_ms" to "how long the microphone read blocked, ms",
            "silenced" to "1 while the platform silenced the microphone (another app, a call)",
        ) + STAGE_COLUMNS + listOf(
            "vad_probability" to
                "voice probability of the capture chain, 0 to 1: RNNoise's when RNNoise runs, " +
                "otherwise the APM level map",
            "vad_level_dbfs" to "level the voice activity detector measured, dBFS",
            "vad_floor_dbfs" to "adaptive detector: estimated noise floor, dBFS",
            "vad_speech_dbfs" to "adaptive detector: estimated speech level, dBFS",
            "vad_threshold_dbfs" to "detector threshold, dBFS",
            "vad_open" to "1 if the detector heard voice",
            "vad_holding" to "1 if the gate was held open below the threshold (hangover)",
            "vad_too_close" to "adaptive detector: 1 if speech and noise floor were too close " +
                "to tell apart",
            "apm_erl_db" to "echo canceller: echo return loss, dB (only in frames with a new " +
                "statistics poll)",
            "apm_erle_db" to "echo canceller: echo return loss enhancement, dB",
            "apm_divergent_fraction" to "echo canceller: fraction of divergent filter blocks",
            "apm_delay_median_ms" to "echo canceller: median estimated echo delay, ms",
            "apm_delay_std_ms" to "echo canceller: standard deviation of the echo delay, ms",
            "apm_delay_ms" to "echo canceller: current estimated echo delay, ms",
        ),
        "playback" to listOf(
            "t_ms" to "time the mix was written to the speaker track, ms since the recording start",
            "played" to "1 if anybody was heard in this mix",
            "mix_rms_dbfs" to "RMS level of the mix, dBFS",
            "mix_peak_dbfs" to "peak level of the mix, dBFS",
            "mix_clipped" to "samples of the mix at full scale since metering started",
            "underruns" to "underruns of the speaker track since it was built",
            "track_buffer_frames" to "the speaker track's buffer, frames",
            "output_latency_ms" to "estimated latency from a write to the speaker, ms",
            "active_speakers" to "talkers mixed into this mix",
        ),
        "speakers" to listOf(
            "t_ms" to "time of the mix, ms since the recording start",
            "speaker" to "the talker's number: 1 to 4 for speaker_1 to speaker_4",
            "available_packets" to "packets waiting in the talker's jitter buffer",
            "concealed_frames" to "frames concealed (packet loss concealment) in the talker's stream",
            "decode_errors" to "Opus decode errors in the talker's stream",
            "lost_packets" to "packets lost, from frame-number gaps on arrival",
            "late_packets" to "packets that arrived too late, from frame numbers on arrival",
            "rms_dbfs" to "RMS level of the talker's last frame, dBFS",
            "peak_dbfs" to "peak level of the talker's last frame, dBFS",
        ),
        "packets" to listOf(
            "t_ms" to "time the packet was sent or received, ms since the recording start",
            "direction" to "0 sent by this device, 1 received",
            "speaker" to "0 for this device, 1 to 4 for speaker_1 to speaker_4, empty for " +
                "a talker without a track",
            "frame_number" to "the packet's Mumble frame (sequence) number",
            "bytes" to "Opus payload size, bytes",
            "terminator" to "1 if the packet ends a transmission",
        ),
        "network" to listOf(
            "t_ms" to "time of the sample (every 100 ms), ms since the recording start",
            "using_udp" to "1 if voice went over UDP, 0 if tunnelled through TCP",
            "tcp_ping_ms" to "TCP ping round trip: running mean since connect, ms (not the current value)",
            "tcp_ping_var_ms" to "TCP ping round trip: variance since connect, in ms² despite the " +
                "name (running value since connect, not the current one)",
            "udp_ping_ms" to "UDP ping round trip: running mean since connect, ms (not the current value)",
            "udp_ping_var_ms" to "UDP ping round trip: variance since connect, in ms² despite " +
                "the name (running value since connect, not the current one)",
            "good" to "voice packets this side decrypted fine, since connect",
            "late" to "voice packets this side received late, since connect",
            "lost" to "voice packets this side lost, since connect",
            "resync" to "crypt resyncs this side requested, since connect",
            "remote_good" to "the server's count of good packets from this device",
            "remote_late" to "the server's count of late packets from this device",
            "remote_lost" to "the server's count of lost packets from this device",
            "remote_resync" to "the server's count of crypt resyncs",
            "so_sndbuf" to "UDP socket send buffer (SO_SNDBUF), bytes; empty without a socket",
            "so_rcvbuf" to "UDP socket receive buffer (SO_RCVBUF), bytes; empty without a socket",
        ),
        "events" to listOf(
            "t_ms" to "time of the event, ms since the recording start",
            "name" to "the event, one of the names listed under EVENTS",
            "value" to "the event's value, see EVENTS (quoted if it holds a comma)",
        ),
    )

    /** Event name → what the event means and what its `value` holds. */
    val EVENTS: List<Pair<String, String>> = listOf(
        "route_changed" to
            "voice was routed to another device; value: its AudioDeviceInfo type constant " +
            "(empty while the platform decides). Never a device name.",
        "connection_warning" to "the connection reported a problem; value: its kind",
        "settings_changed" to "audio settings changed; value: their keys, comma-separated",
        "capture_silenced" to "the platform silenced the microphone (1) or let it be heard again (0)",
        "audio_mode" to "the AudioManager mode changed; value: the new mode constant",
        "pipeline_rebuilt" to
            "the send pipeline was rebuilt; meta.json audio.pipelines lists each in order",
        "transport_changed" to "voice switched transport; value: udp or tcp",
        "talk_start" to "you started transmitting",
        "talk_end" to "you stopped transmitting",
        "connected" to "the connection to the server was established",
        "reconnecting" to "the connection dropped and is being re-established",
        "disconnected" to "the connection ended",
    )

    /** The README itself: the intro, then every file's columns, then the events. */
    fun text(): String = buildString {
        // INTRO is trimmed, so it carries no newline at its start or end. The two newlines here
        // end its last line and leave one blank line before the COLUMNS heading.
        append(INTRO).append("\n\nCOLUMNS\n")
        // COLUMNS is a linkedMapOf, so iteration follows insertion order: frames, playback,
        // speakers, packets, network, events. Each file section starts with a blank line and then
        // its name with ".csv" appended.
        COLUMNS.forEach { (file, columns) ->
            append('\n').append(file).append(".csv\n")
            // One line per column, as "name: meaning". The meaning is written exactly as stored,
            // with no wrapping, so a long description stays on a single line. This is why the
            // multi-part descriptions in COLUMNS are joined with + and not with line breaks.
            columns.forEach { (name, meaning) -> append(name).append(": ").append(meaning).append('\n') }
        }
        // A blank line follows the last file section. The EVENTS heading has its own trailing
        // blank line, unlike the file headers, which are followed directly by their first column.
        append("\nEVENTS\n\n")
        // Same "name: meaning" format as the columns, in the declared order of the EVENTS list.
        // The output ends with the newline after the last event.
        EVENTS.forEach { (name, meaning) -> append(name).append(": ").append(meaning).append('\n') }
    }

    /**
     * This is declared below text(), which is safe only because it is read when text() runs, after
     * object initialization has finished. The raw string has no trimIndent, so its lines are
     * written flush left to keep the README free of indentation. trim() removes only the blank
     * lines at its start and end.
     */
    private val INTRO = """
Nomla diagnostics recording
===========================

A short recording of Nomla's audio path, made to find audio problems. It holds no server,
user or channel names, no chat and no credentials. Talkers appear as speaker_1 to
speaker_4 only, numbered in the order they were first heard.

All times (t_ms) are milliseconds since the recording start, to 0.1 ms. Levels are dBFS
(0 is full scale). Flags are 1 or 0. An empty CSV cell means "no value".

FILES

README.txt: this file.
meta.json: app version, device, audio route, the send pipelines and their settings, start
  time (UTC), length, the tracks with your ratings, and your note. A Bluetooth device
  appears by type only, without its name.
<track>.wav: one mono 16-bit PCM WAV per track, at the track's own sample rate (meta.json
  lists each track's rate, side and meaning).
frames.csv: one row per 10 ms capture frame.
playback.csv: one row per 10 ms playback mix.
speakers.csv: one row per talker with a track per mix.
packets.csv: one row per voice packet, sent and received.
network.csv: one row per network sample, every 100 ms.
events.csv: one row per event (see EVENTS).

TRACKS

Every track spans the whole recording on a common 10 ms grid, with silence where the tap
gave nothing, so the tracks line up without an offset.
1_mic_raw: the microphone as the platform delivers it, at its own rate. When the rate
  changes mid-recording a new track starts (1_mic_raw_2, 1_mic_raw_3, ...); every split
  raw track still spans the whole recording and is silent outside its own segment.
2_resampled: the microphone resampled to 48 kHz (only when the microphone runs at another
  rate).
3_apm: behind the WebRTC audio processing (echo cancellation, gain control, high-pass).
4_denoised: behind the denoiser (Speex or RNNoise).
5_gate: behind the input mode's gate.
6_sent: the Opus packets actually sent, decoded. Each packet is placed at its first
  captured frame, not at its send time, so it lines up with 5_gate.
7_mix: the playback mix as written to the speaker, 48 kHz.
speaker_1 .. speaker_4: each talker's decoded voice, 48 kHz. Talkers beyond four get no
  track and are counted in meta.json speakers_without_track.
Send-side tracks are silent while you were muted or push-to-talk was released
(send_allowed = 0 in frames.csv), and those frames' levels, gate and voice detector columns
are left empty in frames.csv (see send_allowed below): what you deliberately did not send
leaves no trace of your voice in this recording, no sound and no levels.
""".trim()
}
