/*
 * Draws two dashboard pieces: a compact status badge built from the scale's UI flags and the
 * latest Measurement, and an animated background of drifting waves with a corner shine. SyncPill
 * picks two text lines and sets them beside an icon. HeroWaves runs one endless phase animation
 * that every wave path reads on each frame. The two share no state.
 */
package corp.bagshitter.balance.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.ScaleUi
import corp.bagshitter.balance.data.Measurement
import kotlin.math.PI
import kotlin.math.sin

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
