/*
 * Defines a helper that sets a graphics layer's alpha, plus a private composable card that shows a
 * streak count. The card stacks three rows: a pulsing flame icon with a title, the count with a
 * singular or plural day unit, and a two-colour message that changes once the streak passes zero.
 * Tapping anywhere on the card calls the given callback.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Applies the given alpha to a graphics layer.
fun scaleCardAlpha(alpha: Float, graphicsLayer: GraphicsLayerScope) { graphicsLayer.alpha = alpha }

/**
 * Clip comes before background and border so both follow the 22dp rounded shape, and clickable
 * comes before padding so the whole card, padding included, takes taps.
 */
@Composable
private fun StreakCard(streak: Int, modifier: Modifier, onClick: () -> Unit) =
    Column(modifier.clip(RoundedCornerShape(22.dp)).background(C.orangeCard).border(1.dp, Color(0x66FFB020), RoundedCornerShape(22.dp)).clickable(onClick = onClick).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The pulse value scales both axes equally inside graphicsLayer, which changes only
            // drawing, so the 20dp layout slot and the neighbouring text never shift.
            val s = rememberPulse(0.88f, 1.12f, 800); Icon(Ico.flame, null, Modifier.size(20.dp).graphicsLayer { scaleX = s; scaleY = s }, tint = Color(0xFFFFD06D)); Spacer(Modifier.width(6.dp))
            Text("Série en cours", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
        // Bottom alignment keeps the smaller unit text level with the foot of the 34sp number.
        Row(verticalAlignment = Alignment.Bottom) {
            AnimatedNumber(streak, 0, MaterialTheme.typography.headlineMedium.copy(fontSize = 34.sp, fontWeight = FontWeight.ExtraBold), C.amber)
            // Only values above one are plural: 0 and 1 give " jour", 5 gives " jours".
            Text((if (streak > 1) " jours" else " jour"), Modifier.padding(bottom = 4.dp), color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        // Zero or negative streaks show the start prompt, and any positive streak shows "Bravo !
        // Continue !".
        Text(buildAnnotatedString { withStyle(SpanStyle(color = C.amber)) { append(if (streak > 0) "Bravo ! " else "C'est parti ! ") }; withStyle(SpanStyle(color = Color(0xFFC9A8FF))) { append(if (streak > 0) "Continue !" else "Pèse-toi ou relève un défi") } }, style = MaterialTheme.typography.labelMedium)
    }
