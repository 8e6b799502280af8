/*
 * Loads the shared native library once, on first access to this object.
 */
package koeln.becker.nomla.mumble.audio.native_

internal object NomlaNativeLibrary {
    init {
        System.loadLibrary("nomla_native")
    }

    /**
     * Does nothing; calling it forces the init block to run first.
     */
    fun load() = Unit
}
