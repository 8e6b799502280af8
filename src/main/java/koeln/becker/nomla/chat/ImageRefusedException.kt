package koeln.becker.nomla.chat

import java.io.IOException

/** An image fetch refused before any of it was read; an IOException, so OkHttp fails the call with it. */
class ImageRefusedException(val error: ImageError) : IOException(error.name)
