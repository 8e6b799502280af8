package koeln.becker.nomla.service

import java.util.Objects

import koeln.becker.nomla.mumble.session.NomlaEvent

internal object NomlaServiceExternalSyntheticTypeSwitchClass0 {
    fun switchDispatch(obj: Any?, invoker: Int): Int {
        // Throws IndexOutOfBoundsException unless invoker is 0, 1 or 2; invoker 2 matches no type.
        Objects.checkIndex(invoker, 3)
        // Null is reported as -1 before any type check.
        if (obj == null) {
            return -1
        }
        when (invoker) {
            // Case 0 also matches the later type, as the dispatch falls through.
            0 -> if (obj is NomlaEvent.TextMessage) {
                return 0
            } else if (obj is NomlaEvent.PermissionDenied) {
                return 1
            }
            1 -> if (obj is NomlaEvent.PermissionDenied) {
                return 1
            }
        }
        // -2 means no type matched from the given starting case.
        return -2
    }
}
