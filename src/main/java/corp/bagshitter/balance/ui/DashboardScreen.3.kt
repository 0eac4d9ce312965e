/*
 * Renders a health score card inside a column: a header row with an icon and title, then a row
 * pairing a circular gauge with a text rating. The single integer score drives everything: it is
 * scaled into the gauge's progress, shown as a number over "/100" at the gauge's centre, and
 * mapped to a rating label.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
                AnimatedNumber(score, 0, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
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
