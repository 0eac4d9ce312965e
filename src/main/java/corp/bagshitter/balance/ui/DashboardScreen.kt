/*
 * Builds the scrollable home dashboard from the current user and the measurement list ms. The
 * newest weighing, the newest one with body composition and the composition weighing before it
 * feed the metric tiles, the seven-day strip and the score, energy and 30-day cards. A clock held
 * in state is updated every second and drives both the freshness of the live scale reading and the
 * day counts. Because that clock is read here, the whole body recomposes on each tick. Taps are
 * passed out through the callbacks, mostly onOpenTab with a tab index or onOpen with a
 * measurement, while a local flag shows the reminders bottom sheet.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.ScaleUi
import corp.bagshitter.balance.data.Body
import corp.bagshitter.balance.data.Gamification
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.User
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * Milliseconds in one day (24 × 60 × 60 × 1000), used for the 30-day window and the
 * days-since-weighing count.
 */
private const val DAY = 86_400_000L

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    user: User,
    users: List<User>,
    ms: List<Measurement>,
    scale: ScaleUi,
    gamification: Gamification?,
    waterCount: Int,
    waterTotal: Int,
    onSelectUser: (String) -> Unit,
    onToggleScale: () -> Unit,
    onOpenTab: (Int) -> Unit,
    onOpen: (Measurement) -> Unit,
) {
    // The code relies on ms being in ascending time order, so lastOrNull is taken as the newest
    // weighing.
    val last = ms.lastOrNull()
    val body = ms.lastOrNull { it.hasComposition }
    // This is the composition weighing just before body. If body is null, no entry has
    // composition, so previous is null as well.
    val previous = ms.lastOrNull { it.hasComposition && (body == null || it.id != body.id) }
    // Epoch milliseconds, seeded at first composition and then replaced every second by the effect
    // below.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Horloge rafraîchie chaque seconde (fraîcheur de la mesure en direct).
    LaunchedEffect(Unit) {
        // The loop never ends by itself. LaunchedEffect cancels it at the suspending delay when
        // the screen leaves composition.
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // The value counts as live only while a reading exists and liveAt is under 15 000 ms old. With
    // a one-second clock, it turns false at most about a second after that limit.
    val scaleLive = scale.liveKg != null && now - scale.liveAt < 15_000

    // ouverture du sheet du bas
    var fabMenu by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Spacer(Modifier.height(6.dp))

        // The header's reminder mark uses the same two conditions that add lines to the bottom
        // sheet.
        val hasReminder = waterCount > 0 || waterTotal < user.waterGoal
        // The lambda only raises the flag. The sheet itself is drawn after the Column.
        TopHeader(user, users, onSelectUser, hasReminder, { fabMenu = true }, Modifier.appear(0))

        // Carte hero · mascotte à droite.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min).appear(1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeroCard(user, ms, scale, scaleLive, now, Modifier.weight(72f))
            Mascot(
                Modifier
                    .weight(28f)
                    .fillMaxHeight()
                    .padding(start = 3.dp),
            )
        }
        // Métriques
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min).appear(2),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Values of 0 are treated as missing and shown as absent. The change against previous
            // is given in percentage points.
            MiniMetric(
                Ico.flame, C.amber, "Masse\ngrasse", body?.fat?.takeIf { it > 0 }, "%",
                previous?.fat?.takeIf { it > 0 }, "pt", true, Modifier.weight(1f), onClick = { body?.let(onOpen) },
            )
            // Muscle mass in kg comes from weight × percentage / 100. For example, 80 kg at 40 %
            // gives 32.0 kg. Both values come from the same weighing.
            MiniMetric(
                Ico.muscle, C.violet, "Masse\nmusculaire", body?.takeIf { it.muscle > 0 }?.let { it.weight * it.muscle / 100.0 }, "kg",
                previous?.takeIf { it.muscle > 0 }?.let { it.weight * it.muscle / 100.0 }, "kg", false, Modifier.weight(1f), onClick = { body?.let(onOpen) },
            )
            // BMI uses the newest weighing even when it has no composition, so it can show before
            // body does.
            val bmi = last?.let { Body.bmi(it.weight, user.heightCm) }
            MiniCard(Modifier.weight(1f), onClick = {
                last?.let(onOpen) // l'IMC n'existe que si on a un poids (last)
            }, C.mint) {
                Text("IMC", color = C.muted, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(5.dp))
                // String.format follows the default locale, so a French device shows a decimal
                // comma.
                Text(bmi?.let { "%.1f".format(it) } ?: "—", style = MaterialTheme.typography.titleMedium)
                bmi?.let {
                    Text(
                        when {
                            it < 18.5 -> "Insuffisance pondérale"
                            it < 25 -> "Corpulence normale"
                            it < 30 -> "Surpoids"
                            else -> "Obésité"
                        },
                        color = C.mint, maxLines = 1, style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            MiniMetric(
                Ico.drop, C.sky, "Eau\n", body?.water?.takeIf { it > 0 }, "%",
                previous?.water?.takeIf { it > 0 }, "pt", false, Modifier.weight(1f), onClick = { body?.let(onOpen) },
            )
            MiniMetric(
                Ico.bone, C.pink, "Masse\nosseuse", body?.bone?.takeIf { it > 0 }, "kg",
                previous?.bone?.takeIf { it > 0 }, "kg", null, Modifier.weight(1f), onClick = { body?.let(onOpen) },
            )
        }
        // The hint appears only when there is a weighing but no entry in ms carries composition.
        if (last != null && body == null) {
            Text(
                "Reste sur les électrodes jusqu’à la fin de l’analyse.",
                color = C.muted,
                style = MaterialTheme.typography.labelMedium
            )
        }

        // Poids des 7 derniers jours + carte Objectif
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min).appear(3),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The date uses the device's default time zone. It is read on every recomposition, so
            // the window moves at midnight.
            val date = LocalDate.now()
            // This gives seven pairs ordered oldest to today. Each day holds the mean weight of
            // its weighings, or null when there were none. For example, 80.0 and 80.4 on one day
            // give 80.2.
            val weeklyWeights = (6 downTo 0).map { date.minusDays(it.toLong()) }.map { day ->
                day to ms.filter { it.date == day }.map { it.weight }.takeIf { it.isNotEmpty() }?.average()
            }
            // Days with no weighing are dropped. The headline then shows the latest weighed day,
            // which need not be today.
            val trend = weeklyWeights.mapNotNull { it.second }
            GlassCard(
                Modifier.weight(1.45f).fillMaxHeight(),
                padding = 12.dp,
                onClick = { onOpenTab(1) },
            ) {
                Text("7 derniers jours", color = C.muted, style = MaterialTheme.typography.labelSmall)
                Text(trend.lastOrNull()?.let { "%.1f kg".format(it) } ?: "—", style = MaterialTheme.typography.titleMedium)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Day numbers are highlighted only for days that have a weighing.
                    weeklyWeights.forEach { (day, weight) ->
                        Text(
                            "${day.dayOfMonth}",
                            color = if (weight != null) C.mint else C.muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            GoalCard(
                user,
                ms,
                Modifier.weight(1f).fillMaxHeight()
            ) { onOpenTab(0) }
        }

        if (last != null) {
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min).appear(4),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Composition is used only if it belongs to the newest weighing. Otherwise the
                // score is computed from last alone.
                val bodyScore = Body.score(body?.takeIf { it.id == last.id } ?: last, user)
                GlassCard(Modifier.weight(1f).fillMaxHeight(), padding = 10.dp) {
                    Text("Bodyscore", color = C.muted, style = MaterialTheme.typography.labelSmall)
                    Text("$bodyScore", style = MaterialTheme.typography.titleMedium)
                }
                // A measured BMR above 0 wins over the formula before multiplying by the activity
                // factor. For example, 1600 × 1.4 gives 2240 kcal, and toInt truncates.
                val kcal = (body?.bmr?.takeIf { it > 0 } ?: Body.bmrFormula(last.weight, user)) * user.activityFactor
                val target = user.goalKg
                GlassCard(Modifier.weight(1f).fillMaxHeight(), padding = 10.dp) {
                    Text("Dépense / jour", color = C.muted, style = MaterialTheme.typography.labelSmall)
                    Text("${kcal.toInt()} kcal", style = MaterialTheme.typography.titleMedium)
                    target?.let {
                        // The signed gap is goal minus current weight. For example, a goal of 70
                        // with a weight of 75.3 prints "-5.3".
                        Text(
                            "objectif ${"%.1f".format(it)} kg (${"%+.1f".format(it - last.weight)})",
                            color = C.muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The baseline is the earliest weighing within the last 30 days. If there is none,
                // or it is last itself, the change is 0.0.
                val monthDelta =
                    ms.firstOrNull { it.time >= now - 30 * DAY }?.let { last.weight - it.weight }
                        ?: 0.0
                // Dans le sens de l'objectif (ou à la baisse sans objectif).
                val goalOk = target?.let { (it < last.weight) == (monthDelta < 0) } ?: (monthDelta <= 0)
                GlassCard(
                    Modifier.weight(1f).fillMaxHeight(),
                    padding = 10.dp,
                    onClick = { onOpenTab(1) },
                ) {
                    Text("30 jours", color = C.muted, style = MaterialTheme.typography.labelSmall)
                    Text(
                        "%+.1f kg".format(monthDelta),
                        color = if (goalOk) C.mint else C.pink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min).appear(5),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ScaleCard(scale, last, now, Modifier.weight(1.6f).fillMaxHeight(), onToggleScale)
            GlassCard(
                Modifier.weight(1f).fillMaxHeight(),
                C.purpleCard,
                14.dp,
                { onOpenTab(2) },
            ) {
                Text("Tendances", style = MaterialTheme.typography.titleSmall)
            }
        }

        if (gamification != null) {
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min).appear(6),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both gamification cards lead to the same tab.
                StreakCard(gamification.streak, Modifier.weight(1f).fillMaxHeight()) { onOpenTab(3) }
                BadgesCard(gamification.badges, Modifier.weight(1.65f).fillMaxHeight()) { onOpenTab(3) }
            }
        }

        Row(
            Modifier.fillMaxWidth().appear(7),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Mascot(Modifier.size(78.dp), true)
            SpeechBubble(mascotLine(user, ms, gamification, waterCount), Modifier.weight(1f))
        }
        Spacer(Modifier.height(18.dp))
    }

    // The sheet stays composed while the flag is true. Dismissing it clears the flag, which
    // removes it.
    if (fabMenu) {
        ModalBottomSheet(
            onDismissRequest = { fabMenu = false },
            containerColor = C.sheet,
        ) {
            Column(
                Modifier.padding(horizontal = 18.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Rappels", style = MaterialTheme.typography.titleMedium)
                // Each line mirrors one half of hasReminder, so the sheet lists only the reminders
                // that lit the header.
                if (waterCount > 0) {
                    Text("$waterCount en attente", color = C.muted, style = MaterialTheme.typography.bodySmall)
                }
                if (waterTotal < user.waterGoal) {
                    Text("$waterTotal / ${user.waterGoal}", color = C.muted, style = MaterialTheme.typography.bodySmall)
                }
                last?.let {
                    Text(
                        "Dernière pesée il y a ${(now - it.time) / DAY} j",
                        color = C.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                gamification?.let {
                    Text("Série : ${it.streak} j", color = C.muted, style = MaterialTheme.typography.bodySmall)
                }
                // The flag is cleared before switching tabs, so the sheet does not remain open
                // over the history.
                TextButton(onClick = {
                    fabMenu = false
                    onOpenTab(1)
                }) { Text("Voir l’historique") }
            }
        }
    }
}
