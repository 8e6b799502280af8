package koeln.becker.nomla.mumble.session

/** Why the server refused the connection. See [DisconnectReason.Rejected]. */
public enum class RejectType {
    /**
     * Also used for an unset or None server reject type.
     */
    UNKNOWN,
    WRONG_VERSION,
    INVALID_USERNAME,
    WRONG_USER_PASSWORD,
    WRONG_SERVER_PASSWORD,
    USERNAME_IN_USE,
    SERVER_FULL,
    NO_CERTIFICATE,
    AUTHENTICATOR_FAIL,
    NO_NEW_CONNECTIONS,
}
