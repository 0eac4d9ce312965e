/*
 * Draws a hydration card with a fill graphic for count over target, a title, a "count / target
 * verres" label and two round buttons that pass a new count to onSet. The card keeps no state, so
 * the caller stores the count and recomposes with whatever value it accepts.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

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
