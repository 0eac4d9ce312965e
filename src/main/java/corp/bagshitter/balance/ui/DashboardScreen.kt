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

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.ScaleUi
import corp.bagshitter.balance.data.Badge
import corp.bagshitter.balance.data.Body
import corp.bagshitter.balance.data.Gamification
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.Metric
import corp.bagshitter.balance.data.Trend
import corp.bagshitter.balance.data.User
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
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
    pendingChallenges: Int,
    waterToday: Int,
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
        val hasReminder = pendingChallenges > 0 || waterToday < user.waterGoal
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
            ) { onOpenTab(3) }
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
                { onOpenTab(1) },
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
                StreakCard(gamification.streak, Modifier.weight(1f).fillMaxHeight()) { onOpenTab(2) }
                BadgesCard(gamification.badges, Modifier.weight(1.65f).fillMaxHeight()) { onOpenTab(2) }
            }
        }

        Row(
            Modifier.fillMaxWidth().appear(7),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Mascot(Modifier.size(78.dp), true)
            SpeechBubble(mascotLine(user, ms, gamification, pendingChallenges), Modifier.weight(1f))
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
                if (pendingChallenges > 0) {
                    Text("$pendingChallenges en attente", color = C.muted, style = MaterialTheme.typography.bodySmall)
                }
                if (waterToday < user.waterGoal) {
                    Text("$waterToday / ${user.waterGoal}", color = C.muted, style = MaterialTheme.typography.bodySmall)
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

/*
 * Builds the contents of two dashboard cards, plus small helpers that read or set Compose state,
 * run a callback only for a non-null Measurement, or pass a fixed number to a callback. The card
 * functions extend ColumnScope, so they must be called inside a Column, which stacks their icons,
 * texts and pill. They read only their arguments and hold no state of their own.
 */

private fun MutableLongState.readLongState(): Long = this.longValue

private fun MutableState<Boolean>.readBooleanState(): Boolean = this.value

/**
 * Writing value makes Compose recompose whatever read this state.
 */
private fun MutableState<Boolean>.writeBooleanState(value: Boolean) {
    this.value = value
}

fun MutableState<Boolean>.setBooleanTrue() {
    writeBooleanState(true)
}

/**
 * Calls function with the receiver only when it is non-null; a null receiver does nothing.
 */
fun Measurement?.dispatchMeasurement14(function: (Measurement) -> Unit) {
    this?.let(function)
}

fun Measurement?.dispatchMeasurement20(function: (Measurement) -> Unit) {
    this?.let(function)
}

fun Measurement?.dispatchMeasurement23(function: (Measurement) -> Unit) {
    this?.let(function)
}

@Composable
private fun ColumnScope.BmiCardContent(bmi: Double?) {
    Icon(Ico.gauge, null, Modifier.size(20.dp), tint = C.mint)
    // The trailing newline, allowed by maxLines = 2, makes this label always take two lines.
    Text("IMC\n", style = MaterialTheme.typography.labelSmall, color = C.text, lineHeight = 13.sp, maxLines = 2)
    // A null bmi shows a dash, and the band pill below is then left out.
    Text(bmi?.let { fmt(it) } ?: "—", style = MaterialTheme.typography.titleMedium.merge(num), fontWeight = FontWeight.Bold)
    bmi?.let {
        // Body.bmiBand picks a band whose label and color feed MiniPill.
        val b = Body.bmiBand(it)
        MiniPill(b.label, Color(b.color))
    }
}

fun Measurement?.dispatchMeasurement30(function: (Measurement) -> Unit) {
    this?.let(function)
}

fun Measurement?.dispatchMeasurement34(function: (Measurement) -> Unit) {
    this?.let(function)
}

/**
 * Calls onPick once, right away, always with 1.
 */
fun pickOne(onPick: (Int) -> Unit) {
    onPick(1)
}

@Composable
private fun ColumnScope.EvolutionCardContent(last7: List<Double>, week: List<Measurement>) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(Ico.chart, null, Modifier.size(18.dp), tint = C.mint)
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the title the row's free space, which pushes the diff text to the right
        // end.
        Text(
            "Évolution sur 7 jours",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            modifier = Modifier.weight(1f)
        )
        // A difference needs two values. For example, [80.4, 79.9] gives diff = -0.5, shown in
        // mint. Zero also shows in mint, and any rise shows in coral.
        if (last7.size >= 2) {
            val diff = last7.last() - last7.first()
            Text(signed(diff) + " kg", style = MaterialTheme.typography.labelMedium.merge(num), color = if (diff <= 0) C.mint else C.coral, fontWeight = FontWeight.Bold)
        }
    }
    Spacer(Modifier.height(6.dp))
    // Emptiness is judged from last7, but the chart is drawn from week. The 30.dp vertical padding
    // makes the message nearly as tall as the 80.dp chart.
    if (last7.isEmpty()) Text("Aucune pesée cette semaine", style = MaterialTheme.typography.labelMedium, color = C.muted, modifier = Modifier.padding(vertical = 30.dp))
    else WeekChart(week, Modifier.fillMaxWidth().height(80.dp))
}

/**
 * Calls onPick once, right away, always with 3.
 */
fun pickThree(onPick: (Int) -> Unit) {
    onPick(3)
}

/*
 * Renders a health score card inside a column: a header row with an icon and title, then a row
 * pairing a circular gauge with a text rating. The single integer score drives everything: it is
 * scaled into the gauge's progress, shown as a number over "/100" at the gauge's centre, and
 * mapped to a rating label.
 */

@Composable private fun ColumnScope.GlassScoreContent(score: Int) {
    // En-tête
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(Ico.heart, contentDescription = null, modifier = Modifier.size(16.dp), tint = C.pink)
        Spacer(Modifier.width(5.dp))
        Text("Score santé", fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
    Spacer(Modifier.height(6.dp))
    // Jauge + libellé de niveau juste à côté du score
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Dividing by the float 100f keeps the fraction: a score of 72 gives a progress of 0.72,
        // where integer division would give 0.
        RingGauge(
            progress = score / 100f, modifier = Modifier.size(54.dp), strokeWidth = 6.dp,
            colors = listOf(C.mint, C.sky, C.violet)
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                AnimatedNumber(score.toDouble(), 0, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Text("/100", fontSize = 8.sp, color = C.muted)
            }
        }
        Spacer(Modifier.width(4.dp))
        // Branches are tested top-down and the first match wins, so the thresholds must stay in
        // descending order: 90 gives "Excellent ✨", 70 gives "Très bien", 55 gives "Bien", and 54
        // or anything lower gives "À améliorer".
        val label = when {
            score >= 85 -> "Excellent ✨"
            score >= 70 -> "Très bien"
            score >= 55 -> "Bien"
            else -> "À améliorer"
        }
        Text(label, style = MaterialTheme.typography.labelSmall, color = C.mint, fontWeight = FontWeight.Bold)
    }
}

/*
 * Draws a dashboard card with the estimated daily calories, shown as an animated bold figure, and
 * below it a rounded pill with an adjusted intake. The pill's label, amount and color come from
 * comparing the optional target weight with the current measurement's weight.
 */

@Composable
fun CaloriesCard(target: Double?, current: Measurement, kcal: Double, modifier: Modifier = Modifier) {
    GlassCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ico.flame, null, Modifier.size(16.dp), tint = C.amber)
            Spacer(Modifier.width(5.dp))
            Text("Calories (est.)", fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            AnimatedNumber(kcal, 0, MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
            Text(" kcal/j", Modifier.padding(bottom = 3.dp), color = C.text, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(6.dp))
        // A target below the current weight suggests a deficit, above it a surplus.
        val (txt, color) = when {
            // The 0.5 margin keeps small gaps in maintenance: with weight 80 and kcal 2200, a
            // target of 79.4 shows 1800 here, while 79.6 shows only the maintenance label.
            target != null && target < current.weight - 0.5 -> "Perte : ${fmt(kcal - 400, 0)}" to C.mint
            // A surplus adds 300 rather than subtracting 400, so 2200 shows as 2500.
            target != null && target > current.weight + 0.5 -> "Prise : ${fmt(kcal + 300, 0)}" to C.amber
            else -> "Maintien" to C.violet
        }
        // Percent 50 rounds the pill's ends fully, and its background reuses the chosen color at
        // 16% alpha.
        Row(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(color.copy(alpha = 0.16f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ico.cutlery, null, Modifier.size(12.dp), tint = color)
            Spacer(Modifier.width(4.dp))
            Text(txt, color = color, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/*
 * Renders the trend card body and turns range-pick clicks into fixed indices.
 * GlassCardTrendContent shows a header, an animated kg figure and a caption row with a circular
 * badge. Arrow direction follows the sign of change30, while badge colour follows isDown, so the
 * two are set independently.
 */

// Trend card content: 30-day change with direction icons.
@Composable
private fun ColumnScope.GlassCardTrendContent(change30: Double, isDown: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A change of exactly zero takes the down icon because the test is <= 0, and this icon's
        // tint stays mint in either direction.
        Icon(
            if (change30 <= 0) Ico.trendDown else Ico.trendUp,
            null,
            Modifier.size(16.dp),
            tint = C.mint
        )
        Spacer(Modifier.width(5.dp))
        Text("Tendance", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, maxLines = 1)
    }
    Spacer(Modifier.height(8.dp))
    AnimatedNumber(
        change30,
        decimals = 1,
        style =
            MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Bold
            ),
        suffix = " kg"
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the caption the leftover width, which pushes the badge to the right end
        // of the row.
        Text(
            "sur 30 jours",
            modifier = Modifier.weight(1f),
            color = C.muted,
            style = MaterialTheme.typography.labelSmall
        )

        Box(
            Modifier.size(28.dp)
                .clip(CircleShape)
                .background((if (isDown) C.mint else C.coral).copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (change30 <= 0) Ico.arrowDownRight else Ico.arrowUpRight,
                null,
                Modifier.size(16.dp),
                tint = if (isDown) C.mint else C.coral
            )
        }
    }
}

// Range pick callbacks forwarding a fixed range index.
private fun pickRangeOne(onRange: (Int) -> Unit) {
    onRange(1)
}

/**
 * This helper and the next both forward index 2, so either caller selects the same range.
 */
private fun pickRangeTwoFirst(onRange: (Int) -> Unit) {
    onRange(2)
}

private fun pickRangeTwoSecond(onRange: (Int) -> Unit) {
    onRange(2)
}

/**
 * Clears the flag by passing false to writeBooleanState instead of assigning the state's value directly.
 */
private fun resetFlag(state: MutableState<Boolean>) {
    state.writeBooleanState(false)
}

/*
 * Draws a dashboard's top bar as one row: a fixed icon, a title with a time-based greeting that
 * opens a user-switching dropdown, and a round bell button. The composable owns only the menu's
 * open flag. The current user, the user list and the badge flag come from the caller, and user
 * picks and bell taps go back through callbacks rather than being applied here.
 */

// === APP BAR ===
@Composable
private fun TopHeader(
    user: User, allUsers: List<User>, onUserSelect: (String) -> Unit,
    bellHasBadge: Boolean, onBellClick: () -> Unit, modifier: Modifier
) {
    // remember keeps this flag across recompositions; without it, every recomposition would reset
    // the menu to closed.
    val menuOpen = remember { mutableStateOf(false) }
    // This reads the device's local clock on each recomposition, so the greeting changes only when
    // something else causes a recomposition.
    val hour = LocalTime.now().hour
    // The range is inclusive, so 05:00 and 17:59 give "Bonjour", while 18:00 and 04:59 give
    // "Bonsoir".
    val greeting = if (hour in 5..17) "Bonjour" else "Bonsoir"

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Scale icon
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            Icon(
                Ico.scale,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = C.text
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all width left after the 36dp icon, the spacer and the 48dp
        // bell, which pushes the bell to the right edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Ma Balance Connectée",
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            )
            // Wrapping the row and the menu in one Box makes the DropdownMenu anchor beneath the
            // greeting row.
            Box {
                // The tap toggles the flag, so a second tap on the row closes an open menu.
                Row(
                    modifier = Modifier.clickable { menuOpen.value = !menuOpen.value },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets a long name shrink the text rather than push the 14dp edit
                    // icon out of the row.
                    Text("$greeting ${user.name}, prêt pour le bilan ?",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFD1ADFF), style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.width(6.dp))
                    Icon(imageVector = Ico.edit, contentDescription = null, Modifier.size(14.dp), tint = C.amber)
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                    containerColor = C.sheet
                ) {
                    // The highlight compares ids, not names, so two users with the same name are
                    // still told apart. The callback gets the id, and the menu closes after it
                    // returns.
                    allUsers.forEach { u ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    u.name,
                                    color = if (u.id == user.id) C.lime else C.text,
                                )
                            },
                            onClick = {
                                onUserSelect(u.id)
                                menuOpen.value = false
                            }
                        )
                    }
                }
            }
        }

        // clip comes before background and clickable, so both the fill and the touch ripple stay
        // inside the circle.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0x55101233))
                .border(1.dp, C.stroke, CircleShape)
                .clickable { onBellClick() },
            contentAlignment = Alignment.Center
        ) {
            Icon(Ico.bell, contentDescription = null,
                modifier = Modifier.size(24.dp), tint = C.text)
            // The dot is composed only while the flag is true, so the state from rememberPulse is
            // created and dropped together with it.
            if (bellHasBadge) {
                val pulse = rememberPulse(0.8f, 1.15f, 900)
                // TopEnd alignment plus the padding inset places the dot over the bell's upper
                // right. graphicsLayer scales only the drawn dot by the pulse value on both axes,
                // leaving its 9dp layout size unchanged.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 9.dp, end = 10.dp)
                        .size(9.dp)
                        .graphicsLayer { scaleX = pulse; scaleY = pulse }
                        .clip(CircleShape).background(C.coral)
                )
            }
        }

    }
}

/*
 * Builds the Compose items of a user switch menu; every item closes the menu through the shared
 * menuOpen state, and only the hint selects no one.
 */

// Content of the header's user switch menu: one item per user, plus a hint when there is no one else.
@Composable
private fun ColumnScope.DropdownMenuContent(
    users: List<User>,
    currentUser: User,
    onUserSelected: (userId: String) -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // The current user gets an item too, and closing happens before onUserSelected, even for the
    // same user.
    users.forEach { user ->
        DropdownMenuItem(
            text = { UserItemText(user, currentUser) },
            onClick = { menuOpen.value = false; onUserSelected(user.id) },
        )
    }
    // Only a list of exactly one user gets the hint; an empty list shows neither items nor hint.
    if (users.size == 1) {
        DropdownMenuItem(
            text = {
                Text(
                    "No other users yet",
                    color = C.text,
                    modifier = Modifier.padding(10.dp)
                )
            },
            onClick = { menuOpen.value = false },
        )
    }
}

// The current user is shown in their own colour.
@Composable
private fun UserItemText(user: User, currentUser: User) {
    // The match is by id, not object identity.
    Text(
        text = "${user.emoji}  ${user.name}",
        color = if (user.id == currentUser.id) Color(user.color) else C.text,
    )
}

/*
 * Renders the hero card body: it picks the weight to show (the live reading while measuring,
 * otherwise the last stored weight), animates it, and writes a status line below it. The status
 * line is a prompt to hold still, a trend against the previous measurement, or a starting hint.
 * The trend colour depends on whether the change moves toward the user's goal.
 */

@Composable
private fun AnimatedContentScope.heroCardAnimatedContent(
    ui: ScaleUi,
    last: Measurement?,
    previous: Measurement?,
    profile: User,
    measuring: Boolean,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Big number
        val kgVal = if (measuring) ui.liveKg ?: 0.0 else last?.weight
        Row(verticalAlignment = Alignment.Bottom) {
            // kgVal is null only when not measuring and there is no last measurement. While
            // measuring, a missing live reading shows as 0.0 rather than the dash.
            if (kgVal != null) {
                AnimatedNumber(
                    value = kgVal,
                    decimals = 1,
                    style = MaterialTheme.typography.displayLarge.copy(
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 43.sp,
                        lineHeight = 49.sp,
                        letterSpacing = (-1.5).sp,
                    ),
                    color = Color.White,
                    durationMillis = if (measuring) 250 else 900
                )
                Text(
                    " kg", style = MaterialTheme.typography.headlineMedium, color = Color.White,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            } else {
                Text(
                    "— kg", style = MaterialTheme.typography.displayLarge.copy(
                        fontWeight = FontWeight.ExtraBold, fontSize = 43.sp, lineHeight = 49.sp,
                    ), color = Color.White.copy(alpha = 0.7f)
                )
            }
        }
        if (measuring) {
            Text(
                if (ui.stable) "✓ Poids stabilisé, analyse…" else "Reste immobile…",
                style = MaterialTheme.typography.labelMedium, color = Color.White
            )
        } else if (last != null && previous != null && previous.id != last.id) {
            // A trend appears only when two distinct measurements exist. For example, going from
            // 80.0 to 79.2 gives d = -0.8.
            val d = last.weight - previous.weight
            // The change is relative to the previous weight: -0.8 / 80.0 × 100 = -1.0 %.
            val pct = (d / previous.weight) * 100.0
            val targetGoal = profile.goalKg
            // With a goal, a change is good when its direction matches the side the goal lies on.
            // With goal 75 and previous 80, a loss is good; with goal 85, a gain is good. With a
            // goal, zero change counts as a gain. Without a goal, a loss or no change is good.
            val good =
                if (targetGoal != null) (targetGoal < previous.weight) == (d < 0) else d <= 0
            val trendText = buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = if (good) C.mint else C.coral,
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    // The down arrow also covers d == 0.
                    append("${if (d <= 0) "▼ " else "▲ "}${signed(d)} kg (${signed(pct)} %)")
                }
                // This suffix sits outside the styled span, so it takes the Text's white colour.
                append(" cette semaine")
            }
            Text(trendText, style = MaterialTheme.typography.labelMedium, color = Color.White)
        } else {
            // Reached when there is no last measurement, no previous one, or both share an id.
            Text(
                if (last == null) "Monte sur la balance 👣" else "Première semaine de suivi",
                style = MaterialTheme.typography.labelMedium, color = Color.White
            )
        }
    }
}

/*
 * Draws two dashboard pieces: a compact status badge built from the scale's UI flags and the
 * latest Measurement, and an animated background of drifting waves with a corner shine. SyncPill
 * picks two text lines and sets them beside an icon. HeroWaves runs one endless phase animation
 * that every wave path reads on each frame. The two share no state.
 */

@Composable
private fun SyncPill(
    ui: ScaleUi,
    last: Measurement?,
    now: Long,
    idle: Boolean,
    modifier: Modifier,
) {
    // Branches are tried in order, so idle or connected wins over any stored weigh-in, and a
    // stored weigh-in wins over a running search.
    val (line1, line2) = when {
        idle || ui.connected -> "Connectée" to "Balance en ligne"
        // A label from dayLabel that starts with "Aujourd" gives "Synchronisée"; any other date
        // falls to the next branch.
        last != null && dayLabel(last.time, now).startsWith("Aujourd") ->
            "Synchronisée" to dayLabel(last.time, now)
        last != null -> "Dernière pesée" to dayLabel(last.time, now)
        ui.running -> "Recherche…" to "Monte sur la balance"
        else -> "Hors ligne" to "Appuie sur la balance ↓"
    }
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xB8156557))
            .border(1.dp, C.mint.copy(alpha = .5f), RoundedCornerShape(10.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        Icon(Ico.cloudCheck, null, Modifier.size(13.dp), tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(line1, color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium)
            Text(line2, color = Color.White.copy(.85f), fontSize = 9.sp, lineHeight = 11.sp)
        }
    }
}

// ── Background: hero palette + soft wave ────────────────────────────────────
@Composable
private fun HeroWaves(modifier: Modifier) {
    val t = rememberInfiniteTransition(label = "waves")
    // The phase sweeps 0 to 2π linearly every 6000 ms and restarts; because sine repeats every 2π,
    // the restart causes no visible jump.
    val phase = t.animateFloat(
        0f, 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)), label = "ph",
    )
    Canvas(modifier) {
        // Three waves with different baseline, amplitude and color.
        listOf(Triple(.62f, .10f, Color(0x40B89CFF)), Triple(.72f, .07f, Color(0x33E3B8FF)), Triple(.82f, .05f, Color(0x2685E3FF)))
            .forEachIndexed { i, (base, amp, col) ->
                val p = Path().apply {
                    // Each wave fills only the right 65% of the width, from 35% to the edge,
                    // closed down to the bottom.
                    moveTo(size.width * .35f, size.height)
                    var x = size.width * .35f
                    while (x <= size.width) {
                        // u runs from 0 at the wave's left end to 1 at the right edge.
                        val u = (x - size.width * .35f) / (size.width * .65f)
                        // With base .62, the midline sits at .62 of the height when u is 0 and .37
                        // when u is 1, so waves rise to the right. Adding i shifts each wave's
                        // sine so the three stay out of step.
                        val y = size.height * (base - .25f * u) + sin(u * 5f + phase.value + i) * size.height * amp
                        // Sampling every 4 px can stop short of the right edge; the lineTo after
                        // the loop covers that gap.
                        lineTo(x, y); x += 4f
                    }
                    lineTo(size.width, size.height); close()
                }
                // Paths draw in list order, so later, lower waves paint over earlier ones.
                drawPath(p, col)
            }
        // Soft white shine at the top left.
        drawCircle(
            Brush.radialGradient(listOf(Color(0x40FFFFFF), Color.Transparent),
                Offset(size.width * .15f, 0f), size.width * .5f),
            radius = size.width * .5f, center = Offset(size.width * .15f, 0f),
        )
    }
}

/*
 * Builds the clickable tiles of the dashboard. MiniCard is the shared container: a rounded dark
 * gradient, tinted from the top by an accent color, with a border. MiniMetric fills that container
 * with an icon, a label and a value with its unit. When an earlier value is also given, it adds a
 * colored change line, or a "Stable" MiniPill when the change is tiny. GoalCard takes the first
 * and last entries of the measurement list and hands them, with the user's goal, to
 * goalCardContent inside a GlassCard.
 */

/** Clickable rounded card with a dark gradient base, tinted from the top by [color]. */
@Composable
private fun MiniCard(
    modifier: Modifier,
    onClick: () -> Unit,
    color: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is used by both clip and border, so the stroke follows the same rounded corners
    // the content is cut to.
    val shape = RoundedCornerShape(18.dp)
    // Order matters here: clipping first rounds both gradient layers, and the second background
    // paints its translucent tint over the opaque base. Clickable comes before padding, so the
    // padded area also takes taps.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFF202638), Color(0xFF121926))))
            .background(Brush.verticalGradient(listOf(color.copy(alpha = 0.09f), Color.Transparent)))
            .border(1.dp, C.stroke, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        content = content,
    )
}

/**
 * Shows one metric tile; a null value renders as a dash with no unit and no change line.
 */
@Composable
private fun MiniMetric(
    icon: ImageVector,
    color: Color,
    label: String,
    value: Double?,
    unit: String,
    /** Earlier value to compare [value] against; no delta line when either is missing. */
    delta: Double?,
    deltaUnit: String,
    /** true = lower is better, false = higher is better, null = neutral. */
    goodIsLow: Boolean?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    MiniCard(modifier, onClick, color) {
        Icon(icon, null, Modifier.size(20.dp), tint = color)
        Text(label, color = C.text, style = MaterialTheme.typography.labelSmall,
            maxLines = 2, lineHeight = 13.sp)
        Text(
            buildAnnotatedString {
                // The unit is appended only for a real value, so a missing value shows just "—".
                append(value?.let { fmt(it) } ?: "—")
                if (value != null) withStyle(SpanStyle(fontSize = 10.sp, fontWeight = FontWeight.Normal)) { append(" $unit") }
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium.merge(num),
            maxLines = 1,
        )
        if (value != null && delta != null) {
            // Change is current minus earlier: 72.4 against 73.0 gives -0.6.
            val change = value - delta
            // Any change under 0.05 in magnitude, such as 70.03 against 70.0, counts as no change.
            if (abs(change) < 0.05) {
                MiniPill("Stable", C.muted)
            } else {
                // With goodIsLow true, -0.6 is improving (mint); with false it is coral; with
                // null, improving stays null and the tint is sky.
                val improving = goodIsLow?.let { if (it) change < 0 else change > 0 }
                val tint = when (improving) { true -> C.mint; false -> C.coral; null -> C.sky }
                // Zero never reaches this branch, so the arrow always matches the sign: ▼ for a
                // drop, ▲ for a rise.
                Text(
                    "${if (change < 0) "▼" else "▲"} ${signed(change)} $deltaUnit",
                    color = tint,
                    style = MaterialTheme.typography.labelSmall.merge(num),
                    maxLines = 1,
                )
            }
        }
    }
}

/** Small status badge shown on a no-change mini card in place of the delta line. */
@Composable
private fun MiniPill(text: String, tint: Color) {
    Text(
        text,
        color = tint,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = 0.18f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

@Composable
private fun GoalCard(
    user: User,
    measurements: List<Measurement>,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // An empty list makes both latest and first null; with one measurement they are the same
    // entry.
    val latest = measurements.lastOrNull()
    val first = measurements.firstOrNull()
    GlassCard(modifier, C.purpleCard, 12.dp, onClick) {
        goalCardContent(user.goalKg, latest, first)
    }
}

/*
 * Renders two dashboard cards inside GlassCard containers: a goal card that compares the latest
 * measured weight with a target and a starting measurement, and a tappable scale card showing the
 * latest weight and the scale's status. The goal card draws its progress only when target, latest and start are all
 * present, and otherwise prompts the user to set a target. Weights are formatted through fmt, and
 * signed gives the remaining gap its sign.
 */

// ====================== Sections ======================

@Composable
private fun ColumnScope.goalCardContent(target: Double?, latest: Measurement?, start: Measurement?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Ico.target, null, Modifier.size(18.dp), tint = Color(0xFFC9A8FF))
        Spacer(Modifier.width(6.dp))
        Text("Objectif", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
    Spacer(Modifier.height(8.dp))
    // All three values are required, because remaining needs the latest weight and total needs
    // the starting weight.
    if (target != null && latest != null && start != null) {
        // Example: start 80, target 70 and latest 75 give remaining -5 and total 10, so
        // progress is 1 - 5/10 = 0.5 and the ring reads 50 %.
        val remaining = target - latest.weight
        // A total under 0.1 kg means start and target nearly coincide, so the next step
        // reports full progress instead of dividing by a near-zero total.
        val total = abs(target - start.weight)
        // Share of the distance from the starting weight to the target already covered
        val progress = if (total < 0.1) 1.0 else (1.0 - abs(remaining) / total).coerceIn(0.0, 1.0)
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // Being within 0.3 kg of the target on either side counts as reached.
                // Otherwise the signed gap is shown, which is negative while weight still has
                // to drop.
                Text(
                    if (abs(remaining) < 0.3) "Atteint !" else signed(remaining) + " kg",
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleMedium.merge(num),
                )
                Text(
                    fmt(latest.weight) + " / " + fmt(target) + " kg",
                    color = C.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            RingGauge(
                progress.toFloat(),
                Modifier.size(47.dp),
                5.dp,
                listOf(C.mint, Color(0xFF2EC5E6), C.mint),
                animate = true,
            ) {
                // toInt truncates the percentage, so a progress of 0.999 shows 99 %.
                Text(
                    "${(100.0 * progress).toInt()} %",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall.merge(num),
                )
            }
        }
    } else {
        Text(
            "Définis un poids cible dans ton profil 🎯",
            color = C.text.copy(alpha = 0.85f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun ScaleCard(
    ui: ScaleUi,
    latest: Measurement?,
    timestamp: Long,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // onClick is passed to GlassCard, so the whole card responds to a tap.
    GlassCard(
        modifier,
        Brush.linearGradient(listOf(Color(0xFF294258), Color(0xFF121B2A))),
        8.dp,
        onClick,
    ) {
        // A dash is shown while there is no measurement yet.
        Text(
            latest?.let { fmt(it.weight) + " kg" } ?: "—",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium.merge(num),
        )
        ScaleCardContent(ui, latest, timestamp)
    }
}

/*
 * Renders the inside of the scale card as one row: the scale art on the left, a text column in the
 * middle and a chevron at the right end. The column is derived entirely from the ScaleUi flags and
 * the optional last measurement. The connected and running flags pick the status label, its colour
 * and whether it pulses, and now is passed through to dayLabel to phrase when the last measurement
 * was taken.
 */

// Content of the scale card: the scale art, the connection status chip, the last
// measurement line and the call to action.
@Composable
private fun ColumnScope.ScaleCardContent(ui: ScaleUi, last: Measurement?, now: Long) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weighted children share the width left over after the unweighted spacer and chevron are
        // measured, so the art gets 0.55 / 1.55, about 35%, and the text column gets 1 / 1.55,
        // about 65%.
        ScaleArt(modifier = Modifier.weight(0.55f).height(68.dp))
        Spacer(Modifier.width(4.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the icon tint follows the connection state; the title text next to it stays
                // the same in every state.
                Icon(
                    Ico.wifi, null, Modifier.size(16.dp),
                    tint = if (ui.connected) C.mint else C.muted
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    "Balance connectée", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                    }
            // The connected branch is checked first, so connected and running together still show
            // "Connectée"; running without connected gives "Recherche…".
            val (statusText, statusColor) = when {
                ui.connected -> "Connectée" to C.mint
                ui.running -> "Recherche…" to C.amber
                else -> "Déconnectée" to C.muted
            }
            // Pulses the status chip while searching for the scale
            val pulse = if (ui.running && !ui.connected) rememberPulse(0.5f, 1f, 700) else 1f
            Text(
                statusText,
                color = statusColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .graphicsLayer { scaleX = pulse; scaleY = pulse }
                    .clip(RoundedCornerShape(50))
                    .background(statusColor.copy(0.18f))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.calendar, null, Modifier.size(12.dp), C.muted)
                Spacer(Modifier.width(4.dp))
                // A null last measurement shows a fixed placeholder, and dayLabel is only called
                // when a measurement exists.
                Text(
                    if (last == null) "Aucune mesure" else "Dernière : ${dayLabel(last.time, now)}",
                    style = MaterialTheme.typography.labelSmall, color = C.text.copy(.85f)
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The hint states what a tap will do next, so it reads "stop" while running and
                // "connect" otherwise; maxLines keeps it to a single line.
                Text(
                    if (ui.running) "Appuie pour arrêter" else "Appuie pour connecter",
                    color = C.muted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1
                )

                    }
                }
        // The chevron has no weight, so it keeps its full 18 dp before the remaining width is
        // split.
        Icon(Ico.chevronRight, null, Modifier.size(18.dp), C.text)
            }
}

/*
 * Renders a tappable dashboard card that shows up to three badges, picked from the most recently
 * unlocked ones and then topped up with the locked badges that have the highest progress.
 * Selection happens once per composition from the given list. Each chosen badge gets a slot with a
 * pulsing hexagon and its title. The colour palette and pulse timing depend on the slot index, not
 * on the badge.
 */

// ─── Badges card — derniers badges débloqués + plus proches avancés ───
@Composable
private fun BadgesCard(
    badges: List<Badge>,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    // Logique de sélection :
    // • Les 3 derniers débloqués (ordre d'affichage = le plus récent en premier)
    // • Puis les non débloqués, triés par progression décroissante
    // Si moins de 3 débloqués, on complète avec les verrouillés les plus avancés
    val recentUnlocked = badges.filter { it.unlocked }
        .takeLast(3)          // les 3 derniers dans l'ordre de la liste
        .reversed()           // plus récent en premier

    // sortedByDescending is stable, so locked badges with equal progress keep their list order.
    // For example, with one unlocked badge A and locked B (0.8) and C (0.3), the display is A, B,
    // C.
    val nextLocked = badges.filter { !it.unlocked }
        .sortedByDescending { it.progress }

    // Si on a moins de 3 débloqués, on complète avec les verrouillés les plus proches
    val display = (recentUnlocked + nextLocked).take(3)

    // These are indexed by slot position, so the first slot is always gold and the second violet,
    // whichever badge lands there.
    val palettes = listOf(
        listOf(Color(0xFFFFD36B), Color(0xFFE08A1E)),
        listOf(Color(0xFFB79CFF), Color(0xFF6D3FE0)),
        listOf(Color(0xFFD9A8FF), Color(0xFF8B3FE0)),
    )

    // The whole card, header included, triggers onTap. The "Voir tout" label has no click handler
    // of its own.
    GlassCard(modifier = modifier, padding = 12.dp, onClick = onTap) {

        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ico.award, null, Modifier.size(18.dp), tint = C.amber)
            Spacer(Modifier.width(6.dp))
            Text(
                "Derniers badges",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            Text(
                "Voir tout ›",
                color = Color(0xFFB9A4FF),
                style = MaterialTheme.typography.labelSmall
            )
        }
        Spacer(Modifier.height(8.dp))

        // Row principale
        Row(
            modifier            = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment     = Alignment.Top,
        ) {
            // An empty badges list gives an empty display and an empty row. Each column has weight
            // 1f, so fewer than three badges share the full width.
            display.forEachIndexed { i, badge ->
                Column(
                    modifier            = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The third argument grows by 300 per slot (1400, 1700, 2000), so each badge
                    // gets a different value and they don't pulse in step.
                    val pulse = rememberPulse(0.95f, 1.05f, 1400 + i * 300)
                    // Since display holds at most three items, i % palettes.size equals i here.
                    // The modulo only matters if more slots or fewer palettes are ever used.
                    HexBadge(
                        emoji     = badge.emoji,
                        modifier  = Modifier.size(48.dp).graphicsLayer { scaleX = pulse; scaleY = pulse },
                        colors    = palettes[i % palettes.size],
                        locked    = !badge.unlocked,
                        fontSize  = 20.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    // Locked badges get muted text. maxLines = 2 keeps long titles from stretching
                    // one column taller than the others.
                    Text(
                        badge.title,
                        style         = MaterialTheme.typography.labelSmall,
                        color         = if (badge.unlocked) C.text else C.muted,
                        lineHeight    = 12.sp,
                        textAlign     = TextAlign.Center,
                        maxLines      = 2,
                    )
                }
            }
        }
    }
}

/*
 * Dashboard building blocks: a mascot speech bubble, a tappable notification row, and a picker
 * that chooses the mascot's title and body from the user's data. The picker builds its message
 * from the last measurement in the list, the smoothed weekly weight rate, the goal, the streak and
 * the number of daily challenges left. Small helpers format signed values and relative day labels,
 * and give a composable vertical scroll.
 */

@Composable
private fun SpeechBubble(take: Pair<String, String>, modifier: Modifier) {
    val shape = RoundedCornerShape(24.dp)
    // Clip comes before background so the fill follows the rounded shape, and padding comes last
    // so the text sits inside the border.
    Column(
        modifier.clip(shape).background(C.purpleCard).border(1.dp, Color(0x669B6BFF), shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The first element of the pair is the bold title and the second is the dimmer body,
        // matching what mascotLine returns.
        Text(take.first, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
        Text(
            take.second,
            style = MaterialTheme.typography.labelMedium,
            color = C.text.copy(alpha = 0.9f),
        )
    }
}

@Composable
private fun NotifRow(icon: String, text: String, onClick: () -> Unit) {
    // Clickable sits before padding, so the padded area also responds to taps and shows the ripple
    // inside the clipped corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.surface2)
            .clickable(onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * La "mascotte" tient un vrai discours situationne: elle lit tes donnees (tendance, objectif,
 * streak, defis restants) et choisit le message le plus pertinent. Zero appel reseau.
 */
private fun mascotLine(
    user: User,
    ms: List<Measurement>,
    game: Gamification?,
    dailyLeft: Int,
): Pair<String, String> {
    // An empty list returns the first-weighing greeting early, so the Trend calls below never
    // receive an empty history.
    val last = ms.lastOrNull() ?: return "Salut ${user.name} ! 👋" to
        "Monte sur la balance pour ta première pesée, je m'occupe du reste."
    val daily = Trend.daily(ms, Metric.WEIGHT, user)
    val ema = Trend.ema(daily)
    // The weekly rate is derived from the EMA of daily weights and may be null, which disables the
    // two trend branches.
    val weekly = Trend.weeklyRate(ema) // kg/sem
    val goal = user.goalKg

    // The first matching branch wins, so a reached goal outranks trend, streak and challenges.
    // Progress means the gap to the goal and the rate share a sign. For example, with goal 70,
    // weight 75 and weekly −0.4, the product is 2 and the message praises progress.
    return when {
        // Objectif atteint.
        goal != null && abs(last.weight - goal) < 0.3 ->
            "Objectif atteint ! 🏆" to "Incroyable travail. On vise la stabilité maintenant ?"
        // Bonne progression vers objectif.
        weekly != null && goal != null && (goal - last.weight) * weekly > 0 ->
            "Super progression ! 🎉" to
                "Tu es sur la bonne voie pour atteindre ton objectif. On continue comme ça ?"
        // Perte significative hors objectif.
        weekly != null && goal == null && weekly < -0.05 ->
            "Belle tendance ! 📉" to
                "Tu baisses d'environ ${fmt(abs(weekly), 1)} kg par semaine. Ajoute un objectif pour voir l'arrivée."
        // Régularité encourageante.
        (game?.streak ?: 0) >= 3 ->
            "${game!!.streak} jours de suite ! 🔥" to "Ta régularité paie. Ne casse pas la série demain !"
        // Invitation aux défis.
        dailyLeft > 0 ->
            "Petit défi ? 💪" to
                "Il te reste $dailyLeft défi${if (dailyLeft > 1) "s" else ""} aujourd'hui, ça prend 2 minutes."
        else ->
            "Bien joué ${user.name} ! ✨" to
                "Chaque pesée compte : la tendance sur plusieurs semaines est ce qui importe."
    }
}

/**
 * Negatives get the Unicode minus sign and zero gets "+", so −0.25 prints as "−" followed by the
 * formatted 0.25.
 */
fun signed(v: Double, decimals: Int = 1): String =
    if (v < 0.0) "−${fmt(abs(v), decimals)}" else "+${fmt(abs(v), decimals)}"

/**
 * The date in the system zone is compared with today's local date, so anything older than
 * yesterday falls back to a day-month label in French.
 */
fun dayLabel(t: Long, now: Long): String {
    val date = java.time.Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate()
    val hm = SimpleDateFormat("HH:mm", Locale.FRANCE).format(java.util.Date(t))
    val today = LocalDate.now()
    return when (date) {
        today -> "Aujourd'hui à $hm"
        today.minusDays(1) -> "Hier à $hm"
        else -> SimpleDateFormat("d MMM à HH:mm", Locale.FRANCE).format(java.util.Date(t))
    }
}

/** Vrai sans objectif, ou si l'objectif est sous le poids mesuré => la perte est "en bien". */
fun goalLowerIsBetter(u: User, m: Measurement): Boolean? = u.goalKg?.let { it < m.weight } ?: true

/**
 * It must be called during composition, because rememberScrollState keeps the scroll position
 * across recompositions.
 */
@Composable
fun Modifier.verticalScrollable(): Modifier = this.verticalScroll(rememberScrollState())

/*
 * Builds the notification list in the dashboard bottom sheet from the remaining challenge count,
 * water count, latest measurement and unlocked badges. Each row's click handler writes false into
 * the caller-owned sheetOpen state, so the caller controls whether the sheet shows. Badge rows
 * come from the last two unlocked badges in list order, and none appear when gamification is null.
 */

// Notifications column of the dashboard bottom sheet, with its challenge, water, weigh-in and badge rows.
// Each row closes the sheet; all but the weigh-in row also open tab 2.
@Composable
private fun ColumnScope.DashboardBottomSheet(
    remainingChallenges: Int,
    onChallengeClick: (Int) -> Unit,
    waterCount: Int,
    user: User,
    measurement: Measurement?,
    gamification: Gamification?,
    sheetOpen: MutableState<Boolean>,
    nowState: MutableLongState,
) {
    // The horizontal padding of 22dp applies first, then the 30dp bottom padding, with 12dp
    // between rows.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Notifications", style = MaterialTheme.typography.titleLarge)
        // Only values above zero count as remaining. For example, 1 gives "Encore 1 défi du jour"
        // and 3 adds the plural "s"; 0 or less shows the finished text.
        NotifRow(
            icon = "🎯",
            text = if (remainingChallenges > 0) "Encore $remainingChallenges défi${if (remainingChallenges > 1) "s" else ""} du jour" else "Défis du jour terminés ⭐",
            onClick = { sheetOpen.value = false; onChallengeClick(2) },
        )
        // The count is not capped, so 9 glasses against a goal of 8 reads "9 / 8 verres".
        NotifRow(
            icon = "💧",
            text = "Hydratation : $waterCount / ${user.waterGoal} verres",
            onClick = { sheetOpen.value = false; onChallengeClick(2) },
        )
        // A null measurement shows the prompt. Otherwise dayLabel gets the measurement time and
        // the current time read from nowState, so this row recomposes when nowState changes.
        NotifRow(
            icon = "⚖️",
            text = measurement?.let { "Dernière pesée : ${dayLabel(it.time, nowState.longValue)}" } ?: "Pas encore de pesée — monte sur la balance",
            onClick = { sheetOpen.value = false },
        )
        // Deux derniers badges débloqués
        gamification?.badges?.filter { it.unlocked }?.takeLast(2)?.forEach { badge ->
            NotifRow(
                icon = badge.emoji,
                text = "Badge obtenu : ${badge.title}",
                onClick = { sheetOpen.value = false; onChallengeClick(2) },
            )
        }
    }
}

/*
 * Draws the dashboard's hero card for the current weight: a rounded gradient box with a wave
 * background behind it. It takes the latest measurement and a reference measurement from the list.
 * It shows the live reading while weighing, otherwise the latest weight and the change from that reference. A header row
 * changes its label with isWeighing and passes the latest measurement and the current time to
 * SyncPill. The body cross-fades whenever isWeighing changes.
 */

@Composable
private fun HeroCard(
    user: User,
    measurements: List<Measurement>,
    ui: ScaleUi,
    isWeighing: Boolean,
    currentTime: Long,
    modifier: Modifier,
) {
    // The last element is treated as the newest, so the list is read as oldest to newest; an empty
    // list gives null here and in the reference below.
    val latest = measurements.lastOrNull()
    // Reference point: the newest measurement at least a week old, otherwise the oldest one
    val weekAgo = measurements.lastOrNull { it.time <= currentTime - 604_800_000L }
        ?: measurements.firstOrNull()
    // The same shape is used to clip and for the border, so the gradient and its outline follow
    // the same rounded corners.
    val shape = RoundedCornerShape(26.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(C.heroGradient)
            .border(1.dp, Color(0x55FFFFFF), shape),
    ) {
        // matchParentSize fills the box without changing its size, and being first it is drawn
        // behind the column.
        HeroWaves(Modifier.matchParentSize())
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Icon(Ico.weight, null, Modifier.size(16.dp), tint = Color.White)
                // The label takes 1.0 of the weighted width against the pill's 1.3, so after the
                // icon it gets about 43% of the rest of the row.
                Text(
                    text = if (isWeighing) "Pesée en cours" else "Poids actuel",
                    modifier = Modifier.weight(1.0f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
                SyncPill(ui, latest, currentTime, isWeighing, Modifier.weight(1.3f))
            }
            // Inside the lambda, weighing is the state that content was built for, so content that
            // is fading out keeps its old value.
            AnimatedContent(
                targetState = isWeighing,
                transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(200)) },
                label = "hero",
            ) { weighing ->
                // While weighing, the live reading from the scale replaces the stored weight.
                if (weighing) return@AnimatedContent heroCardAnimatedContent(ui, latest, weekAgo, user, true)
                val current = latest?.weight
                // With 72.4 now and 73.0 as reference, delta is -0.6. With a single measurement
                // the reference is that same entry, so delta is 0.0.
                val delta = if (current != null && weekAgo != null) current - weekAgo.weight else null
                Column {
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma; without a weight a dash is shown.
                    Text(
                        text = current?.let { "%.1f kg".format(it) } ?: "—",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // The weekly change is hidden while weighing or when there is no weight to
                    // compare.
                    if (!weighing && delta != null) {
                        // The %+ flag always prints a sign, so 0.0 shows as "+0.0 kg / 7 j".
                        Text(
                            text = "%+.1f kg / 7 j".format(delta),
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Defines a helper that sets a graphics layer's alpha, plus a private composable card that shows a
 * streak count. The card stacks three rows: a pulsing flame icon with a title, the count with a
 * singular or plural day unit, and a two-colour message that changes once the streak passes zero.
 * Tapping anywhere on the card calls the given callback.
 */

// Applies the given alpha to a graphics layer.
fun scaleCardAlpha(alpha: Float, graphicsLayer: GraphicsLayerScope) { graphicsLayer.alpha = alpha }

/**
 * Clip comes before background and border so both follow the 22dp rounded shape, and clickable
 * comes before padding so the whole card, padding included, takes taps.
 */
@Composable
private fun StreakCard(streak: Int, modifier: Modifier, onClick: () -> Unit) =
    Column(modifier.clip(RoundedCornerShape(22.dp)).background(C.orangeCard).border(1.dp, Color(0x66FFB020), RoundedCornerShape(22.dp)).clickable(onClick = onClick).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The pulse value scales both axes equally inside graphicsLayer, which changes only
            // drawing, so the 20dp layout slot and the neighbouring text never shift.
            val s = rememberPulse(0.88f, 1.12f, 800); Icon(Ico.flame, null, Modifier.size(20.dp).graphicsLayer { scaleX = s; scaleY = s }, tint = Color(0xFFFFD06D)); Spacer(Modifier.width(6.dp))
            Text("Série en cours", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
        // Bottom alignment keeps the smaller unit text level with the foot of the 34sp number.
        Row(verticalAlignment = Alignment.Bottom) {
            AnimatedNumber(streak.toDouble(), 0, MaterialTheme.typography.headlineMedium.copy(fontSize = 34.sp, fontWeight = FontWeight.ExtraBold), C.amber)
            // Only values above one are plural: 0 and 1 give " jour", 5 gives " jours".
            Text(if (streak > 1) " jours" else " jour", Modifier.padding(bottom = 4.dp), color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        // Zero or negative streaks show the start prompt, and any positive streak shows "Bravo !
        // Continue !".
        Text(buildAnnotatedString { withStyle(SpanStyle(color = C.amber)) { append(if (streak > 0) "Bravo ! " else "C'est parti ! ") }; withStyle(SpanStyle(color = Color(0xFFC9A8FF))) { append(if (streak > 0) "Continue !" else "Pèse-toi ou relève un défi") } }, style = MaterialTheme.typography.labelMedium)
    }

/*
 * Draws a hydration card with a fill graphic for count over target, a title, a "count / target
 * verres" label and two round buttons that pass a new count to onSet. The card keeps no state, so
 * the caller stores the count and recomposes with whatever value it accepts.
 */

@Composable
fun WaterCard(count: Int, target: Int, onSet: (Int) -> Unit, modifier: Modifier = Modifier) {
    GlassCard(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fill fraction is a plain float ratio, so 3 of 8 gives 0.375 and 10 of 8 gives
            // 1.25; nothing here limits it to 0..1.
            WaterGlass(count.toFloat() / target, Modifier.size(54.dp, 70.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Hydratation", style = MaterialTheme.typography.titleMedium)
                // The bravo suffix appears once count reaches target, for example at 8 / 8.
                Text(
                    "$count / $target verres" + if (count >= target) " \u00b7 bravo \ud83d\udca7" else "",
                    style = MaterialTheme.typography.labelMedium.merge(num), color = C.muted
                )
            }
            // The buttons send count minus or plus one with no bounds, so at 0 the minus button
            // sends -1.
            RoundButton(Ico.minus, C.surface2) { onSet(count - 1) }
            Spacer(Modifier.width(8.dp))
            RoundButton(Ico.plus, C.sky) { onSet(count + 1) }
        }
    }
}

@Composable
fun RoundButton(icon: ImageVector, bg: Color, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so the fill and the press ripple are both
    // drawn as a circle.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(bg)
            .clickable(onClick = onClick), contentAlignment = Alignment.Center
    ) {
        // Dark icon on coloured buttons, regular text colour on the neutral surface button
        Icon(icon, null, Modifier.size(18.dp), tint = if (bg == C.surface2) C.text else Color(0xFF041018))
    }
}
