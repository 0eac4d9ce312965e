/*
 * Runs the breathing exercise as a suspend loop that drives a shared bubble animation and a phase
 * label the UI reads, then calls onDone once the time has passed. It does nothing unless started
 * is set and the challenge is of breath kind.
 */
package corp.bagshitter.balance.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import corp.bagshitter.balance.data.ChallengeKind
import corp.bagshitter.balance.data.DailyChallenge

import kotlinx.coroutines.delay

/**
 * The breathing-cycle challenge: repeat inhale → hold → exhale until the timer elapses, then
 * call [onDone].
 */
internal suspend fun runBreathCycle(
    challenge: DailyChallenge,
    bubble: Animatable<Float, AnimationVector1D>,
    onDone: () -> Unit,
    started: MutableState<Boolean>,
    phaseLabel: MutableState<String>,
) {
    // Both early returns skip onDone, so this call does not finish the challenge.
    if (!started.value) return
    if (challenge.kind != ChallengeKind.BREATH) return
    // The deadline is checked only when a cycle begins, and each cycle lasts about 14 s (4 + 4 +
    // 6). For 60 seconds, cycles start near 0, 14, 28, 42 and 56 s, so onDone fires near 70 s.
    val end = System.currentTimeMillis() + challenge.seconds * 1000L
    while (System.currentTimeMillis() < end) {
        phaseLabel.value = "Inspire…"
        // The bubble grows to full scale, keeps that size through the hold, then shrinks to 0.45
        // on exhale.
        bubble.animateTo(1f, tween(4000, easing = FastOutSlowInEasing))
        phaseLabel.value = "Retiens…"
        delay(4000)
        phaseLabel.value = "Expire…"
        bubble.animateTo(0.45f, tween(6000, easing = FastOutSlowInEasing))
    }
    onDone()
}
