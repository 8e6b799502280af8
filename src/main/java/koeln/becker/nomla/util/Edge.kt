package koeln.becker.nomla.util

/** An edge of a view that [padForSystemBars] can pad. */
enum class Edge { START, TOP, END, BOTTOM }
