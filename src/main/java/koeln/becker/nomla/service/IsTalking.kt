/*
 * True only for a non-null id mapped to TALKING; absent ids count as not talking.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.model.TalkState

internal fun isTalking(
    id: Int?,
    states: Map<Int, TalkState>,
): Boolean = id != null && states[id] == TalkState.TALKING
