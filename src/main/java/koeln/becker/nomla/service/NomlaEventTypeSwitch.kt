package koeln.becker.nomla.service

import java.util.Objects

import koeln.becker.nomla.mumble.session.NomlaEvent

internal object NomlaEventTypeSwitch {
    fun switchDispatch(event: Any?, startCase: Int): Int {
        // Throws IndexOutOfBoundsException unless startCase is 0, 1 or 2; startCase 2 matches no type.
        Objects.checkIndex(startCase, 3)
        // Null is reported as -1 before any type check.
        if (event == null) {
            return -1
        }
        when (startCase) {
            // Case 0 also matches the later type, as the dispatch falls through.
            0 -> if (event is NomlaEvent.TextMessage) {
                return 0
            } else if (event is NomlaEvent.PermissionDenied) {
                return 1
            }
            1 -> if (event is NomlaEvent.PermissionDenied) {
                return 1
            }
        }
        // -2 means no type matched from the given starting case.
        return -2
    }
}
