/*
 * Renders the inside of the scale card as one row: the scale art on the left, a text column in the
 * middle and a chevron at the right end. The column is derived entirely from the ScaleUi flags and
 * the optional last measurement. The connected and running flags pick the status label, its colour
 * and whether it pulses, and now is passed through to dayLabel to phrase when the last measurement
 * was taken.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.ScaleUi
import corp.bagshitter.balance.data.Measurement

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
