/*
 * Renders the trend card body and turns range-pick clicks into fixed indices.
 * GlassCardTrendContent shows a header, an animated kg figure and a caption row with a circular
 * badge. Arrow direction follows the sign of change30, while badge colour follows isDown, so the
 * two are set independently.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Trend card content: 30-day change with direction icons.
@Composable
private fun ColumnScope.GlassCardTrendContent(change30: Double, isDown: Boolean) {
    val mint = C.mint
    val muted = C.muted
    val coral = C.coral

    Row(verticalAlignment = Alignment.CenterVertically) {
        // A change of exactly zero takes the down icon because the test is <= 0, and this icon's
        // tint stays mint in either direction.
        Icon(
            if (change30 <= 0) Ico.trendDown else Ico.trendUp,
            null,
            Modifier.size(16.dp),
            tint = mint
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
            color = muted,
            style = MaterialTheme.typography.labelSmall
        )

        Box(
            Modifier.size(28.dp)
                .clip(CircleShape)
                .background((if (isDown) mint else coral).copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (change30 <= 0) Ico.arrowDownRight else Ico.arrowUpRight,
                null,
                Modifier.size(16.dp),
                tint = if (isDown) mint else coral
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
 * Clears the flag by passing false to updateState instead of assigning the state's value directly.
 */
private fun resetFlag(state: MutableState<Boolean>) {
    updateState(state, false)
}
