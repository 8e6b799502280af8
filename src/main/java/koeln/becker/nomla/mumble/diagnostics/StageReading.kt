package koeln.becker.nomla.mumble.diagnostics

/**
 * One stage at a glance: its levels, held peak, clipped samples and change in level.
 */
public data class StageReading(
    public val stage: SendStage,
    public val active: Boolean,
    public val rmsDbfs: Float,
    public val peakDbfs: Float,
    /**
     * The held peak level of this stage, in dBFS.
     */
    public val peakHoldDbfs: Float,
    /**
     * Samples at this stage sitting at full scale.
     */
    public val clippedSamples: Long,
    public val changeDb: Float?,
)
