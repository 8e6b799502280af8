package koeln.becker.nomla.app

/** How long a connect attempt waits on the Tor proxy probe. */
private const val TOR_PROBE_TIMEOUT_MS = 2_000
