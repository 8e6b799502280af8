package koeln.becker.nomla.ui

import koeln.becker.nomla.mumble.util.NomlaLog

/** A simple version with a major, minor, and patch version. */
private data class Version(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<Version> {

    /**
     * Compares major first, then minor, then patch.
     */
    override fun compareTo(other: Version): Int =
        compareValuesBy(this, other, Version::major, Version::minor, Version::patch)

    companion object {
        private const val PARTS = 3
        fun parse(version: String): Version {
            val numbers = mutableListOf<Int>()
            // Everything after '-' is dropped and at most three parts are read, e.g.
            // "1.2.3-beta.4" gives 1.2.3.
            for (part in version.substringBefore('-').split('.').take(PARTS)) {
                val number = part.toIntOrNull()
                if (number == null) {
                    NomlaLog.d("DialogUtils", "Failed to parse version string: $version")
                    // Parsing stops at the first non-numeric part and missing parts become 0, so
                    // "1.x.5" gives 1.0.0.
                    break
                }
                numbers.add(number)
            }
            return Version(
                numbers.getOrElse(0) { 0 },
                numbers.getOrElse(1) { 0 },
                numbers.getOrElse(2) { 0 },
            )
        }
    }
}
