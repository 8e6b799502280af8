package koeln.becker.nomla.channel

private const val PREVIEW_SCREEN_FRACTION = 3
