package koeln.becker.nomla.ui

import koeln.becker.nomla.db.PublicServer
import koeln.becker.nomla.mumble.model.Server

/** Defines the request to either a saved server or a public server */
sealed interface ServerRequest {
	/**
	 * Data classes, so requests for equal servers compare equal.
	 */
	data class Public(val server: PublicServer): ServerRequest
	data class Favourite(val server: Server): ServerRequest
}
