package koeln.becker.nomla.mumble.audio.inputmode

import koeln.becker.nomla.mumble.audio.capture.InputMode

/**
 * Toggled talking: frames are sent only while [isTalkingOn] is true.
 */
class ToggleInputMode : InputMode {
    /**
     * Volatile, so a toggle set on one thread is seen by threads calling shouldTransmit.
     */
    @Volatile
    private var isTalking = false

    var isTalkingOn: Boolean
        get() = isTalking
        set(talking) { isTalking = talking }

    override fun shouldTransmit(pcm: ShortArray, length: Int, vadProbability: Float?): Boolean =
        isTalking
}
