/*
 * Renders two dashboard cards inside GlassCard containers: a goal card that compares the latest
 * measured weight with a target and a starting measurement, and a tappable scale card showing the
 * latest weight. The goal card draws its progress only when target, latest and start are all
 * present, and otherwise prompts the user to set a target. Weights are formatted through fmt, and
 * signed prefixes a plus sign only to positive values.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.ScaleUi
import corp.bagshitter.balance.data.Measurement
import kotlin.math.abs

// ====================== Dashboard ======================

fun signed(d: Double, digits: Int = 1): String =
    "${if (d > 0) "+" else ""}${fmt(d, digits)}"

// ====================== Sections ======================

@Composable
private fun GoalCard(target: Double?, latest: Measurement?, start: Measurement?, modifier: Modifier = Modifier) {
    GlassCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ico.Target, null, Modifier.size(18.dp), tint = Color(0xFFC9A8FF))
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
                        style = MaterialTheme.typography.titleMedium.merge(Num),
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
                        style = MaterialTheme.typography.labelSmall.merge(Num),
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
            style = MaterialTheme.typography.titleMedium.merge(Num),
        )
    }
}
