/*
 * Calls follow on the service only for a non-null session; null does nothing.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.Session

internal suspend inline fun NomlaService.followIfPresent(session: Session?) {
	session?.let { follow(it) }
}
