package koeln.becker.nomla.log

/**
 * Masks the server addresses in a log before it leaves the device: IPv4 and IPv6 addresses, and
 * host names given with a port or in quotes (as in "Unable to resolve host"). Stack frames such as
 * (AppLog.kt:28) and times of day stay as they are.
 */
object LogRedaction {
    private const val IP = "<ip>"
    private const val HOST = "<host>"

    private val IPV4 = Regex("""\b\d{1,3}(?:\.\d{1,3}){3}\b""")

    /** Eight hex groups, or fewer around "::"; a time of day (12:34:56) has neither. */
    private val IPV6 = Regex(
        """(?<![\w:])(?:(?:\p{XDigit}{1,4}:){7}\p{XDigit}{1,4}|(?:\p{XDigit}{1,4}:)*\p{XDigit}{0,4}::[\p{XDigit}:]*)(?![\w:])""",
    )

    /** A dotted name before ":port"; source files (.kt, .java) are stack frames. */
    private val HOST_WITH_PORT = Regex("""(?<![\w.-])(?:[\w-]+\.)+(?!kt:|java:)[A-Za-z][\w-]*(?=:\d)""")

    private val QUOTED_HOST = Regex("""(?<=")(?:[\w-]+\.)+[A-Za-z][\w-]*(?=")""")

    fun redact(text: String): String = text
        .replace(IPV4, IP)
        .replace(IPV6, IP)
        .replace(HOST_WITH_PORT, HOST)
        .replace(QUOTED_HOST, HOST)
}
