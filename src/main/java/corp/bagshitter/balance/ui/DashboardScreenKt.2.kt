/*
 * Draws the dashboard's hero card for the current weight: a rounded gradient box with a wave
 * background behind it. It takes the latest measurement and a reference measurement from the list.
 * It shows the latest weight and, when not weighing, the change from that reference. A header row
 * changes its label with isWeighing and passes the latest measurement and the current time to
 * SyncPill. The body cross-fades whenever isWeighing changes.
 */
package corp.bagshitter.balance.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.ScaleUi
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.User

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
