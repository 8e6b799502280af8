package koeln.becker.nomla.mumble.model

import koeln.becker.nomla.mumble.protobuf.Mumble

/** Someone we can whisper to; registered with the server under an id of a [WhisperTargetList]. */
fun interface WhisperTarget {
    /** The voice target the server routes the whisper to. */
    fun createTarget(): Mumble.VoiceTarget.Target
}
