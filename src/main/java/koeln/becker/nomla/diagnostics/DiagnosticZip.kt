package koeln.becker.nomla.diagnostics

import android.media.AudioDeviceInfo
import koeln.becker.nomla.mumble.diagnostics.CapturedTrack
import koeln.becker.nomla.mumble.diagnostics.DiagnosticCapture
import koeln.becker.nomla.mumble.diagnostics.PipelineDescription
import koeln.becker.nomla.mumble.diagnostics.RouteInfo
import koeln.becker.nomla.mumble.diagnostics.SendStage
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Assembles a [DiagnosticCapture] into the bug-report zip.
 *
 * ```
 * README.txt    what the zip contains
 * meta.json     the capture metadata, the review ratings and the note
 * *.wav         one per captured track
 * *.csv         one per telemetry table
 * events.csv    the captured events
 * ```
 *
 * The column reference is [DiagnosticReadme]; [CSV_COLUMNS] and [EVENT_NAMES] are read from it.
 *
 * Every entry is stamped with the capture's start time, its UTC wall-clock time shifted into the
 * local zone. The WAVs stream out of the capture via [DiagnosticCapture.writeTrack].
 */
object DiagnosticZip {
	/** Written to [META] as `format_version`. */
	const val FORMAT_VERSION = 1

	private const val README = "README.txt"
	private const val META = "meta.json"
	private const val EVENTS = "events"
	private const val SEND = "send"
	private const val RECEIVE = "receive"
	private const val SPEAKER_PREFIX = "speaker_"
	private const val JSON_INDENT = 2

	/** Track id of the playback mix. */
	private const val MIX_TRACK_ID = "7_mix"

	/** A Bluetooth route's product name names the user's headset, so it is left out. */
	private val BLUETOOTH_TYPES = setOf(
		AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
		AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
		AudioDeviceInfo.TYPE_BLE_HEADSET,
		AudioDeviceInfo.TYPE_BLE_SPEAKER,
		AudioDeviceInfo.TYPE_BLE_BROADCAST,
		AudioDeviceInfo.TYPE_HEARING_AID,
	)

	/** UTC timestamp with milliseconds. */
	private val STARTED_AT_FORMAT = DateTimeFormatter
		.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
		.withZone(ZoneOffset.UTC)

	/** Splits a track id like `speaker_2` or `<track>_2` into its base and its number. */
	private val SPLIT_TRACK = Regex("""(.+)_(\d+)""")

	/** What each track of the audio path is. */
	private val TRACK_MEANINGS = mapOf(
		SendStage.MIC_RAW.trackId to "microphone as the platform delivers it, at its own rate",
		SendStage.RESAMPLED.trackId to "microphone resampled to 48 kHz",
		SendStage.APM.trackId to "behind the WebRTC audio processing (echo cancellation, gain " +
			"control, high-pass)",
		SendStage.DENOISED.trackId to "behind the denoiser (Speex or RNNoise)",
		SendStage.GATED.trackId to "behind the input mode's gate: the frame while open, silence " +
			"while closed",
		SendStage.SENT.trackId to "the Opus packets actually sent, decoded as the other side hears them",
		MIX_TRACK_ID to "the playback mix as written to the speaker",
	)

	private val COLUMN_DOCS = DiagnosticReadme.COLUMNS

	// The CSV column names and the event names, read from the reference in DiagnosticReadme.
	val CSV_COLUMNS: Map<String, List<String>> =
		COLUMN_DOCS.mapValues { (_, columns) -> columns.map { (name, _) -> name } }

	val EVENT_NAMES: List<String> = DiagnosticReadme.EVENTS.map { (name, _) -> name }

	/**
	 * What track `id` is, for `meta.json`.
	 *
	 * `speaker_N` is talker N; `<track>_N` is a later part of a known track, after a rate change.
	 */
	fun meaningOf(id: String): String {
		// The greedy `.+` splits at the last underscore: `speaker_12` gives `speaker` and `12`,
		// and `a_b_3` gives `a_b` and `3`.
		val groups = SPLIT_TRACK.matchEntire(id)?.groupValues
		val base = groups?.get(1)
		val part = groups?.get(2)
		return when {
			// A known id is matched whole first, so one that happens to end in `_digits` is not
			// read as a later part.
			id in TRACK_MEANINGS -> TRACK_MEANINGS.getValue(id)
			// The id neither is known nor ends in `_digits`, so it has no meaning.
			base == null -> ""
			"${base}_" == SPEAKER_PREFIX -> "talker $part, numbered in order of their first packet"
			base in TRACK_MEANINGS ->
				"${TRACK_MEANINGS.getValue(base)}; part $part, after a rate change"
			else -> ""
		}
	}

	fun write(
		capture: DiagnosticCapture,
		review: CaptureReview,
		info: AppInfo,
		out: OutputStream,
	) {
		val zip = ZipOutputStream(out)
		// With DEFLATED, an entry needs no size or CRC up front, so the WAVs can stream straight
		// in.
		zip.setMethod(ZipOutputStream.DEFLATED)
		// ZipEntry stores its time as local time in the system zone. Shifting the instant first
		// makes zip tools show the UTC wall clock. For example, 12:00 UTC on a UTC+2 device
		// becomes 10:00 UTC, which is stored as local 12:00.
		val zoneFreeTime = capture.startedAtEpochMs.toZoneFreeEpochMs()

		zip.text(README, zoneFreeTime) { append(DiagnosticReadme.text()) }
		zip.text(META, zoneFreeTime) { append(meta(capture, review, info).toString(JSON_INDENT)).appendLine() }

		for (track in capture.tracks) {
			val entry = ZipEntry("${track.id}.wav").apply {
				time = zoneFreeTime
			}
			// Entry names must be unique. A repeated track id, or a table named `events`, makes
			// putNextEntry throw ZipException.
			zip.putNextEntry(entry)
			capture.writeTrack(track, zip)
			zip.closeEntry()
		}

		for (table in capture.tables) zip.text("${table.name}.csv", zoneFreeTime) {
			capture.writeTable(table, this)
		}
		zip.text("$EVENTS.csv", zoneFreeTime) { capture.writeEvents(this) }

		// finish() writes the central directory but leaves `out` open; the caller still owns it.
		zip.finish()
	}

	/** Reads the UTC wall-clock time of this instant as local time, so zip tools show it in UTC. */
	private fun Long.toZoneFreeEpochMs(): Long =
		Instant.ofEpochMilli(this)
			.atZone(ZoneOffset.UTC)
			.toLocalDateTime()
			.atZone(ZoneId.systemDefault())
			.toInstant()
			.toEpochMilli()

	private fun ZipOutputStream.text(name: String, time: Long, fill: Appendable.() -> Unit) {
		val entry = ZipEntry(name)
		entry.time = time
		putNextEntry(entry)
		// The writer is flushed but never closed, because closing it would close the whole zip.
		// Without the flush, buffered text would land in the next entry or be lost.
		bufferedWriter().apply {
			fill()
			flush()
		}
		closeEntry()
	}

	/**
	 * `started_at` is formatted from the raw epoch, so unlike the entry times it is the true UTC
	 * instant.
	 */
	private fun meta(capture: DiagnosticCapture, review: CaptureReview, info: AppInfo): JSONObject = JSONObject()
		.put("format_version", FORMAT_VERSION)
		.put(
			"app", JSONObject()
				.put("version_name", info.versionName)
				.put("version_code", info.versionCode)
				.put("flavor", info.flavor),
		)
		.put(
			"device", JSONObject()
				.put("manufacturer", info.manufacturer)
				.put("model", info.model)
				.put("android_release", info.release)
				.put("sdk", info.sdk),
		)
		.put("route", route(capture.route))
		.put("audio", JSONObject().put("pipelines", JSONArray(capture.pipelines.map(::pipeline))))
		.put("started_at", STARTED_AT_FORMAT.format(Instant.ofEpochMilli(capture.startedAtEpochMs)))
		.put("duration_ms", capture.durationMs)
		.put("server_showed_recording", capture.serverShowedRecording)
		.put("speakers_without_track", capture.speakersWithoutTrack)
		.put("dropped_frames", capture.droppedFrames)
		.put("tracks", JSONArray(capture.tracks.map { track -> track(track, review.ratings[track.id]) }))
		.put("note", review.note)

	private fun route(route: RouteInfo?): JSONObject {
		// A null route gives a null device type, which is not in the set, so every field becomes
		// JSON null.
		val deviceName = route?.productName.takeUnless { route?.deviceType in BLUETOOTH_TYPES }
		return JSONObject()
			.put("device_type", route?.deviceType.orNull())
			.put("product_name", deviceName.orNull())
			.put("stream_volume", route?.streamVolume.orNull())
			.put("stream_max_volume", route?.streamMaxVolume.orNull())
			.put("audio_mode", route?.audioMode.orNull())
	}

	/**
	 * Stages are listed in SendStage declaration order, whatever order `stagesPresent` has.
	 */
	private fun pipeline(pipeline: PipelineDescription): JSONObject {
		val capture = pipeline.capture
		return JSONObject()
			.put(
				"capture", JSONObject()
					.put("sample_rate", capture.sampleRate)
					.put("audio_source", capture.audioSource.orNull())
					.put("channels", capture.channels)
					.put("buffer_frames", capture.bufferFrames.orNull())
					.put("platform_effects", JSONArray(capture.platformEffects)),
			)
			.put(
				"settings", JSONObject().apply {
					pipeline.settings.forEach { (key, value) -> put(key, value) }
				},
			)
			.put(
				"stages",
				JSONArray(SendStage.entries.filter { it in pipeline.stagesPresent }.map { it.trackId }),
			)
	}

	/**
	 * An absent rating becomes JSON null. Locale.ROOT keeps the lowercased name the same on every
	 * device locale.
	 */
	private fun track(track: CapturedTrack, rating: Rating?): JSONObject = JSONObject()
		.put("id", track.id)
		.put("file", "${track.id}.wav")
		.put("sample_rate", track.sampleRate)
		.put("side", if (track.sendSide) SEND else RECEIVE)
		.put("meaning", meaningOf(track.id))
		.put("rating", rating?.name?.lowercase(Locale.ROOT).orNull())

	// JSONObject drops a key put with null, so an absent value is written as JSON null instead
	private fun Any?.orNull(): Any = this ?: JSONObject.NULL
}
