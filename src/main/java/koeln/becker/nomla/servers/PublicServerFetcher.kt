package koeln.becker.nomla.servers

private const val MUMBLE_PUBLIC_URL = "https://publist.mumble.info/v1/list"
private const val CONNECT_TIMEOUT_S = 10L
private const val READ_TIMEOUT_S = 15L
private const val CALL_TIMEOUT_S = 30L
/**
 * HTTP status codes from 400 upward are client or server errors.
 */
private const val FIRST_ERROR_STATUS = 400
private const val TAG = "PublicServerFetcher"
