package koeln.becker.nomla.mumble.diagnostics

/**
 * A view of the configured pipeline: what is being measured, the settings worth reporting, and which
 * stages are in the chain.
 */
public data class PipelineDescription(
    /**
     * The descriptor of the source being measured.
     */
    public val capture: CaptureDescription,
    /**
     * The negotiated and configured values worth reporting, pre-labelled by the provider.
     */
    public val settings: Map<String, String>,
    /**
     * The stages actually in the chain.
     */
    public val stagesPresent: Set<SendStage>,
)
