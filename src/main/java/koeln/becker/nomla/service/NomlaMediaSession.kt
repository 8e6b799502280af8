package koeln.becker.nomla.service

/**
 * Log tag for the media session code in this file.
 */
private const val TAG = "NomlaMediaSession"
