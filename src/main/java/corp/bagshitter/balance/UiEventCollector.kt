/*
 * Consumes one-off UI events and turns them into snackbars and shared celebration state. A save
 * shows the weight and its change from the previous weighing, and can offer to reassign the
 * weighing to a suggested user. An unlocked badge is shown for a pause and then cleared. Emit
 * suspends through each snackbar and delay, so events are handled one after another.
 */
package corp.bagshitter.balance

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import corp.bagshitter.balance.ui.fmt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

/** Turns one-time [UiEvent]s into snackbars and celebration triggers. */
internal class UiEventCollector(
    private val snack: SnackbarHostState,
    private val vm: AppViewModel,
    private val confetti: MutableIntState,
    private val badge: MutableState<Pair<String, String>?>,
) : FlowCollector<UiEvent> {
    override suspend fun emit(event: UiEvent) {
        when (event) {
            is UiEvent.Saved -> {
                if (event.celebrate) confetti.intValue++
                val deltaKg = event.previous?.let { event.m.weight - it.weight }
                val base = buildString {
                    append("Pesée enregistrée : ${fmt(event.m.weight)} kg")
                    // A drop or no change gets a minus sign before the absolute value: previous
                    // 73.0 and now 72.4 gives −0.6, shown as " (−0.6)". A zero change also shows a
                    // minus.
                    deltaKg?.let { append(" (${if (it <= 0) "−" else "+"}${fmt(abs(it))})") }
                }
                val sugg = event.suggest
                if (sugg == null) {
                    snack.showSnackbar(base)
                } else {
                    val r = snack.showSnackbar(
                        message = "$base — c'est ${sugg.name} ?",
                        actionLabel = "Oui, ${sugg.name}",
                        duration = SnackbarDuration.Long,
                    )
                    // The weighing is reassigned only if the user taps the action; a dismissal or
                    // timeout does nothing.
                    if (r == SnackbarResult.ActionPerformed) vm.reassign(event.m, sugg)
                }
            }
            is UiEvent.BadgeUnlocked -> {
                badge.value = event.emoji to event.title
                confetti.intValue++
                delay(3200)
                // The collector stays suspended until the badge is cleared.
                badge.value = null
            }
        }
    }
}
