/*
 * Builds the labelled rows of the live diagnostics view from a DiagnosticsSnapshot. Labels come
 * from string resources and values are formatted through LiveFormat. The public stage method lists
 * one send stage's level rows plus rows specific to that stage. The blocks method groups echo,
 * receive, network and device rows into Block entries, always in that order. Both use the same
 * private section builders, so echo rows appear under the APM stage and again in the echo block.
 */
package koeln.becker.nomla.diagnostics

import android.content.Context
import koeln.becker.nomla.R
import koeln.becker.nomla.audio.AudioDeviceLabels
import koeln.becker.nomla.diagnostics.LiveFormat.audioMode
import koeln.becker.nomla.diagnostics.LiveFormat.changeDb
import koeln.becker.nomla.diagnostics.LiveFormat.db
import koeln.becker.nomla.diagnostics.LiveFormat.ms
import koeln.becker.nomla.diagnostics.LiveFormat.number
import koeln.becker.nomla.diagnostics.LiveFormat.peak
import koeln.becker.nomla.diagnostics.LiveFormat.percent
import koeln.becker.nomla.diagnostics.LiveFormat.withUnit
import koeln.becker.nomla.mumble.diagnostics.CaptureDescription
import koeln.becker.nomla.mumble.diagnostics.DiagnosticsSnapshot
import koeln.becker.nomla.mumble.diagnostics.EchoReading
import koeln.becker.nomla.mumble.diagnostics.GateReading
import koeln.becker.nomla.mumble.diagnostics.NetworkReading
import koeln.becker.nomla.mumble.diagnostics.PlaybackReading
import koeln.becker.nomla.mumble.diagnostics.SendStage
import koeln.becker.nomla.mumble.diagnostics.SpeakerReading
import koeln.becker.nomla.mumble.diagnostics.StageReading
import kotlin.math.sqrt

/**
 * Turns a [DiagnosticsSnapshot] into the labelled rows the live view shows.
 */
internal class LiveMetrics(private val context: Context) {

    /** Unit appended to dBFS readings. */
    private val dbfsUnit = context.getString(R.string.debug_metric_dbfs)

    /** Label strings, looked up once per resource id. */
    private val labels = HashMap<Int, String>()

    /**
     * getOrPut calls getString only the first time an id is asked for, and later calls reuse the
     * cached string. Labels with format arguments, such as the unknown-speaker label, bypass this
     * cache.
     */
    private fun label(id: Int) = labels.getOrPut(id) { context.getString(id) }

    /**
     * Reuses the dBFS unit resolved once in dbfsUnit instead of looking it up for every row.
     */
    private fun dbfs(value: Float?) = withUnit(number(value), dbfsUnit)

    /** Level rows for one send stage, followed by the rows specific to that stage. */
    fun stage(reading: StageReading, snapshot: DiagnosticsSnapshot): List<Metric> = buildList {
        add(Metric(label(R.string.debug_metric_rms), dbfs(reading.rmsDbfs)))
        // The peak row shows the current peak together with its held peak, sharing one unit.
        add(Metric(label(R.string.debug_metric_peak), peak(reading.peakDbfs, reading.peakHoldDbfs, dbfsUnit)))
        add(Metric(label(R.string.debug_label_clipped), reading.clippedSamples.toString()))
        add(Metric(label(R.string.debug_label_level_change), changeDb(reading.changeDb)))

        // Built for every stage but added only for GATED and DENOISED; its value is formatted by
        // percent even when snapshot.gate is null.
        val probability = Metric(
            label(R.string.debug_label_probability),
            percent(snapshot.gate?.probability),
        )
        // APM adds the five echo rows, GATED adds six gate rows then probability, DENOISED adds
        // only probability, and any other stage keeps just the four level rows.
        when (reading.stage) {
            SendStage.APM -> addAll(echo(snapshot.echo))
            SendStage.GATED -> { addAll(gate(snapshot.gate)); add(probability) }
            SendStage.DENOISED -> add(probability)
            else -> Unit
        }
    }

    /** The echo, receive, network and device blocks. */
    fun blocks(snapshot: DiagnosticsSnapshot, device: DeviceState?, nameOf: (Int) -> String?) = buildList {
        // An absent echo reading still yields an echo block, with no rows.
        add(Block(R.string.debug_block_echo, echo(snapshot.echo)))
        add(Block(R.string.debug_block_receive, receive(snapshot.playback, snapshot.speakers, nameOf)))
        add(Block(R.string.debug_block_network, network(snapshot.network)))
        add(Block(R.string.debug_block_device, device(device, snapshot.capture)))
    }

    /**
     * A null reading gives no rows rather than placeholder values.
     */
    private fun echo(echo: EchoReading?): List<Metric> {
        if (echo == null) return emptyList()
        return listOf(
            Metric(label(R.string.debug_metric_erl), db(echo.erlDb)),
            Metric(label(R.string.debug_metric_erle), db(echo.erleDb)),
            Metric(
                label(R.string.debug_label_delay),
                "${ms(echo.delayMs)} (${number(echo.delayMedianMs, decimals = 0)} ± ${number(echo.delayStdMs, decimals = 0)} ms)",
            ),
            Metric(label(R.string.debug_label_divergent), percent(echo.divergentFraction)),
            Metric(label(R.string.debug_label_level_change), changeDb(echo.levelChangeDb)),
        )
    }

    private fun gate(gate: GateReading?): List<Metric> {
        if (gate == null) return emptyList()
        // Maps each boolean gate state to the shared yes/no strings.
        val flag = { on: Boolean -> if (on) LiveFormat.YES else LiveFormat.NO }
        return listOf(
            Metric(label(R.string.debug_lane_gate), flag(gate.voice)),
            Metric(label(R.string.debug_label_noise_floor), dbfs(gate.floorDbfs)),
            Metric(label(R.string.debug_label_speech_level), dbfs(gate.speechDbfs)),
            Metric(label(R.string.debug_label_threshold), dbfs(gate.thresholdDbfs)),
            Metric(label(R.string.debug_label_hold), flag(gate.holding)),
            Metric(label(R.string.debug_label_too_close), flag(gate.tooClose)),
        )
    }

    /**
     * Mix rows come first, then each speaker's rows in list order.
     */
    private fun receive(
        playback: PlaybackReading?,
        speakers: List<SpeakerReading>,
        nameOf: (Int) -> String?,
    ): List<Metric> = buildList {
        // Without playback only speaker rows remain, and with no speakers either the list is
        // empty.
        playback?.let {
            add(Metric(label(R.string.debug_track_mix), dbfs(it.mixRmsDbfs)))
            add(Metric(label(R.string.debug_metric_peak), peak(it.mixPeakDbfs, it.mixPeakHoldDbfs, dbfsUnit)))
            add(Metric(label(R.string.debug_label_clipped), it.mixClippedSamples.toString()))
            add(Metric(label(R.string.debug_label_underruns), it.underruns.toString()))
            add(Metric(label(R.string.debug_label_buffer), it.trackBufferFrames.toString()))
            add(Metric(label(R.string.debug_label_latency), ms(it.outputLatencyMs)))
        }
        // Each speaker contributes six rows: its header and five indented sub-rows.
        speakers.forEach { addAll(speaker(it, nameOf)) }
    }

    private fun speaker(speaker: SpeakerReading, nameOf: (Int) -> String?): List<Metric> {
        return buildList {
            add(
                Metric(
                    // Unknown speakers fall back to a label with their session id.
                    label = nameOf(speaker.session) ?: context.getString(R.string.debug_speaker, speaker.session),
                    value = "${dbfs(speaker.rmsDbfs)} (${number(speaker.peakDbfs)})",
                ),
            )
            // Sub-rows are indented under the speaker's row.
            fun sub(id: Int) = "$INDENT${label(id)}"
            // Jitter-buffer fill is the count of packets available for this speaker.
            add(Metric(sub(R.string.debug_label_jitter_buffer), speaker.availablePackets.toString()))
            add(Metric(sub(R.string.debug_label_lost), speaker.lostPackets.toString()))
            add(Metric(sub(R.string.debug_label_late), speaker.latePackets.toString()))
            add(Metric(sub(R.string.debug_label_concealed), speaker.concealedFrames.toString()))
            add(Metric(sub(R.string.debug_label_decode_errors), speaker.decodeErrors.toString()))
        }
    }

    private fun network(network: NetworkReading?): List<Metric> {
        // No network reading gives an empty network block.
        if (network == null) return emptyList()
        val udp = label(R.string.debug_metric_udp)
        val tcp = label(R.string.debug_metric_tcp)
        // Mean ± standard deviation, from the mean and the variance.
        val ping = { mean: Float, variance: Float ->
            "${number(mean, decimals = 0)} ± ${number(sqrt(variance), decimals = 0)} ms"
        }

        // Example: 3 lost locally and 7 reported remotely give "3 / 7".
        val local = { here: Int, there: Int -> "$here / $there" }

        return buildList {
            // The transport row reuses the UDP and TCP labels that also suffix the two ping rows.
            add(Metric(label(R.string.debug_label_transport), if (network.usingUdp) udp else tcp))
            add(Metric("${label(R.string.debug_label_ping)} $udp", ping(network.udpPingMs, network.udpPingVarMs)))
            add(Metric("${label(R.string.debug_label_ping)} $tcp", ping(network.tcpPingMs, network.tcpPingVarMs)))

            // Local count / remote count.
            add(Metric(label(R.string.debug_label_lost), local(network.lost, network.remoteLost)))
            add(Metric(label(R.string.debug_label_late), local(network.late, network.remoteLate)))
            add(Metric(label(R.string.debug_label_resync), local(network.resync, network.remoteResync)))

            // Socket buffer sizes, "–" where unknown.
            val bytes = { value: Int? -> value?.toString() ?: LiveFormat.NONE }
            add(Metric(label(R.string.debug_metric_so_sndbuf), bytes(network.sendBufferBytes)))
            add(Metric(label(R.string.debug_metric_so_rcvbuf), bytes(network.receiveBufferBytes)))

            // Additional counters, one row each under their own name.
            network.extra.forEach { (name, value) -> add(Metric(name, number(value))) }
        }
    }

    /**
     * The three route rows are always present, even with no device state. Capture rows exist only
     * when a capture description is given.
     */
    private fun device(device: DeviceState?, capture: CaptureDescription?): List<Metric> {
        val route = device?.route
        val routeMetrics = listOf(
            Metric(label(R.string.debug_label_output), none(device?.device?.let { AudioDeviceLabels.label(context.resources, it) })),
            Metric(label(R.string.debug_label_volume), none(route?.let { "${it.streamVolume} / ${it.streamMaxVolume}" })),
            Metric(label(R.string.debug_label_audio_mode), none(route?.let { audioMode(it.audioMode) })),
        )
        val captureMetrics = capture?.let {
            listOf(
                Metric(label(R.string.debug_label_sample_rate), "${it.sampleRate} ${LiveFormat.HZ}"),
                Metric(label(R.string.debug_label_source), none(it.audioSource?.toString())),
                Metric(label(R.string.debug_label_buffer), none(it.bufferFrames?.toString())),
                Metric(label(R.string.debug_label_effects), none(it.platformEffects.joinToString().ifEmpty { null })),
            )
        }.orEmpty()
        // Example: with device state but no capture, orEmpty leaves the result at the three route
        // rows.
        return routeMetrics + captureMetrics
    }

    private companion object {
        /**
         * Prefixed to sub-row labels so they line up under their speaker's row.
         */
        const val INDENT = "  · "
    }
}

/** "–" for a value that is missing. */
internal fun none(value: String?): String = value ?: LiveFormat.NONE
