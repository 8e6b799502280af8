package koeln.becker.nomla.chat

/** A failed image fetch carrying the concrete [error]. */
class ImageFetchException(
    val error: ImageError,
    cause: Throwable? = null,
) : Exception(error.name, cause)
