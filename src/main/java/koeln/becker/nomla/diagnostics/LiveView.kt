package koeln.becker.nomla.diagnostics

/**
 * How the live view is rendered, with the value stored in the preferences.
 */
enum class LiveView(val preferenceValue: String) {
    /**
     * Renaming a constant leaves its stored preference value unchanged.
     */
    CONSOLE("console"),
    LIST("list"),
}
