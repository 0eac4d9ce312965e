/*
 * Draws a dashboard card with the estimated daily calories, shown as an animated bold figure, and
 * below it a rounded pill with an adjusted intake. The pill's label, amount and color come from
 * comparing the optional target weight with the current measurement's weight.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.data.Measurement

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
