/*
 * Turns each server state, null included, into a summary through the companion's of and forwards
 * that result, which may be null.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.session.SelfSummary

import kotlinx.coroutines.flow.FlowCollector

internal class SelfSummaryMapCollector(
    private val collector: FlowCollector<SelfSummary?>,
    private val companion: SelfSummary.Companion,
) : FlowCollector<ServerState?> {
    override suspend fun emit(value: ServerState?) {
        collector.emit(companion.of(value))
    }
}
