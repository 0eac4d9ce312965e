/*
 * Builds the clickable tiles of the dashboard. MiniCard is the shared container: a rounded dark
 * gradient, tinted from the top by an accent color, with a border. MiniMetric fills that container
 * with an icon, a label and a value with its unit. When an earlier value is also given, it adds a
 * colored change line, or a "Stable" MiniPill when the change is tiny. GoalCard takes the first
 * and last entries of the measurement list and hands them, with the user's goal, to
 * goalCardContent inside a GlassCard.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.User
import kotlin.math.abs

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
    val goalKg = user.goalKg
    GlassCard(modifier, C.purpleCard, 12.dp, onClick) {
        goalCardContent(goalKg, latest, first)
    }
}
