/*
 * Sealed events for the UI: a badge unlock, or a saved measurement with its predecessor, a
 * celebrate flag and an optional user.
 */
package corp.bagshitter.balance

import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.User

/** Events sent to the UI. */
sealed interface UiEvent {
    data class BadgeUnlocked(val emoji: String, val title: String) : UiEvent
    data class Saved(
        val m: Measurement, val previous: Measurement?,
        val celebrate: Boolean, val suggest: User?,
    ) : UiEvent
}
