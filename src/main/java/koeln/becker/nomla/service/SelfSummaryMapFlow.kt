/*
 * Presents a server-state flow as a summary flow: each collection collects the source once and
 * maps every item through SelfSummaryMapCollector, keeping source order and timing.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.model.ServerState
import koeln.becker.nomla.session.SelfSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelfSummaryMapFlow(
    private val flow: Flow<ServerState?>,
    private val companion: SelfSummary.Companion,
) : Flow<SelfSummary?> {
    override suspend fun collect(collector: FlowCollector<SelfSummary?>) {
        flow.collect(SelfSummaryMapCollector(collector, companion))
    }
}
