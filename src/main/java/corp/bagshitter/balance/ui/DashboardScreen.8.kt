/*
 * Renders the hero card body: it picks the weight to show (the live reading while measuring,
 * otherwise the last stored weight), animates it, and writes a status line below it. The status
 * line is a prompt to hold still, a trend against the previous measurement, or a starting hint.
 * The trend colour depends on whether the change moves toward the user's goal.
 */
package corp.bagshitter.balance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import corp.bagshitter.balance.ScaleUi
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.User

// This part of DashboardScreen.kt shows the animated body of the hero card: the live or
// latest weight with its unit, and a status line comparing it with the previous measurement.
// Declared elsewhere in this file and used here:
//   signed(value), which formats a number with an explicit sign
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
