/*
 * Keeps the most recent capacity log records in a fixed ring that log fills without locks and dump
 * renders as text. Records go to slots picked by an ever-growing counter, and dump reads that
 * counter once and walks the last capacity sequence numbers, oldest first.
 */
package koeln.becker.nomla.log

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReferenceArray
import koeln.becker.nomla.mumble.util.NomlaLog

private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")

/**
 * In-memory ring of the most recent log records.
 */
class LogBuffer(
    private val capacity: Int,
    private val clock: () -> Long = System::currentTimeMillis,
) : NomlaLog.Sink {
    private val slots = AtomicReferenceArray<Line?>(capacity)
    // Count of records ever logged; the slot of record n is n modulo capacity.
    private val next = AtomicLong()

    init {
        require(capacity > 0)
    }

    override fun log(level: NomlaLog.Level, tag: String, message: String, error: Throwable?) {
        val line = Line(clock(), level, tag, Thread.currentThread().name, message, error)
        // Each record takes the next slot; once the ring is full the oldest record is overwritten.
        slots.set((next.getAndIncrement() % capacity).toInt(), line)
    }

    fun dump(zone: ZoneId = ZoneId.systemDefault()): String {
        val end = next.get()
        // With capacity 2000 and 2500 records logged, start is 500, so slots 500..1999 are read,
        // then 0..499.
        val start = maxOf(0, end - capacity)
        val formatter = TIME.withZone(zone)
        return buildString {
            for (sequence in start until end) {
                // A slot is null while a writer holds its sequence number but has not yet stored
                // the record.
                val line = slots.get((sequence % capacity).toInt()) ?: continue
                append(formatter.format(Instant.ofEpochMilli(line.millis))).append(' ')
                append(line.level.name[0]).append('/').append(line.tag)
                append(" [").append(line.thread).append("]: ").append(line.message).append('\n')
                line.error?.let { append(it.stackTraceToString().prependIndent("    ")).append('\n') }
            }
        }
    }

    private class Line(
        val millis: Long,
        val level: NomlaLog.Level,
        val tag: String,
        val thread: String,
        val message: String,
        val error: Throwable?,
    )
}
