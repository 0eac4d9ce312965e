/*
 * Counts the challenge timer down in one-second steps and writes the remaining seconds and a
 * 0-to-1 progress value to shared state. Only timer-kind challenges call onDone at the end; other
 * kinds just count.
 */
package corp.bagshitter.balance.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import corp.bagshitter.balance.data.ChallengeKind
import corp.bagshitter.balance.data.DailyChallenge

import kotlinx.coroutines.delay

/**
 * Counts [remaining] down once a second, updating [progress]; a timer challenge then calls
 * [onDone].
 */
internal suspend fun runTimerCountdown(
    challenge: DailyChallenge,
    onDone: () -> Unit,
    started: MutableState<Boolean>,
    remaining: MutableIntState,
    progress: MutableFloatState,
) {
    if (!started.value) return
    // Waits a full second before the first decrement. The loop's let-true trick delays only while
    // time remains, so no pause follows the final tick.
    if (remaining.intValue > 0) {
        delay(1000)
        do {
            remaining.intValue--
            progress.floatValue = 1f - remaining.intValue.toFloat() / challenge.seconds
        } while (remaining.intValue > 0 && delay(1000).let { true })
    }
    // This line is reached at once if remaining was already zero.
    if (challenge.kind == ChallengeKind.TIMER) onDone()
}
