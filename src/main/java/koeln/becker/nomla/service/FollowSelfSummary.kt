/*
 * Re-renders the session state each time the summary built from the session model changes to a
 * different value.
 */
package koeln.becker.nomla.service

import koeln.becker.nomla.mumble.Session
import koeln.becker.nomla.session.SelfSummary

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

internal suspend fun followSelfSummary(session: Session, service: NomlaService) {
    // Duplicates are judged with ==, so equal summaries in a row cause no render.
    SelfSummaryMapFlow(session.model, SelfSummary.Companion)
        .distinctUntilChanged()
        // Skip the current summary; only later changes re-render.
        .drop(1)
        .collect(SelfSummaryCollector(session, service))
}
