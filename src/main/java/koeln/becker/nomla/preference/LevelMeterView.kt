package koeln.becker.nomla.preference

private const val BAR_INSET = 0.25f
private const val DEFAULT_START = 0.5f
private const val DEFAULT_STOP = 0.4f

/** Width of a mark, in pixels. */
private const val MARK_WIDTH_PX = 4f
