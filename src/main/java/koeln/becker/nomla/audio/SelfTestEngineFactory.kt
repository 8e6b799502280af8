package koeln.becker.nomla.audio

import java.io.IOException
import koeln.becker.nomla.mumble.audio.SelfTestReading

/** Builds a [SelfTestEngine] that reports each reading to the given callback. */
fun interface SelfTestEngineFactory {
    /** @throws IOException if the engine cannot be created. */
    @Throws(IOException::class)
    fun create(onReading: (SelfTestReading) -> Unit): SelfTestEngine
}
