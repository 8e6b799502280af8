package koeln.becker.nomla.mumble.audio.inputmode

import koeln.becker.nomla.mumble.audio.capture.InputMode

/** Continuous transmission — every frame is sent. */
class ContinuousInputMode : InputMode {
    /**
     * Ignores pcm, length and the VAD probability, so silence is sent too.
     */
    override fun shouldTransmit(pcm: ShortArray, length: Int, vadProbability: Float?): Boolean = true
}
