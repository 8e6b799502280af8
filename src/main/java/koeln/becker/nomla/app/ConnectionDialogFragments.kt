package koeln.becker.nomla.app

/**
 * Argument keys; the writer and reader must use the same string.
 */
private const val ARG_CERTIFICATE = "certificate"
private const val ARG_CHANGED = "changed"
private const val ARG_INPUT = "input"

/** The info line above the field. */
private const val ARG_MESSAGE = "message"

private const val ARG_SERVER = "server"
private const val ARG_TITLE = "title"
