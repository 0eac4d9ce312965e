/*
 * Draws the app's decorative visuals in Compose: a gradient backdrop with two soft radial glows
 * behind caller content, two bitmap illustrations chosen from drawable resources, and a hexagonal
 * emoji badge built from a shared hex-path helper. All drawn shapes scale from the canvas size, so
 * callers control dimensions only through the modifier.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.R
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun AuroraBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            // The three-stop vertical gradient fills the whole canvas first, and the glows are
            // painted over it.
            drawRect(Brush.verticalGradient(listOf(Color(0xFF121A2C), C.bg, Color(0xFF060C15))))
            val w = size.width
            // Both glow centres and the shared radius come from the width alone: on a 400 px wide
            // canvas, blob1 sits at (368, 44), blob2 at (0, 128), and each radius is 248.
            val blob1 = Offset(w * 0.92f, w * 0.11f)
            val blob2 = Offset(0f, w * 0.32f)
            val r = w * 0.62f
            drawCircle(
                Brush.radialGradient(listOf(Color(0x805F2694), Color.Transparent), blob1, r),
                r,
                blob1
            )
            drawCircle(
                Brush.radialGradient(listOf(Color(0x553075A8), Color.Transparent), blob2, r),
                r,
                blob2
            )
        }
        // Content is emitted after the Canvas inside the Box, so it is drawn on top of the
        // background.
        content()
    }
}

@Composable
fun Mascot(modifier: Modifier = Modifier, thumb: Boolean = false) {
    // A null contentDescription leaves the image without a spoken label for accessibility
    // services.
    Image(
        painterResource(if (thumb) R.drawable.robot_thumb else R.drawable.robot_wave),
        contentDescription = null, modifier = modifier
    )
}

@Composable
fun ScaleArt(modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.connected_scale), null, modifier = modifier)
}

/**
 * Vertices are placed at -90, -30, 30 … degrees around the draw scope's centre, so the first point
 * lies straight above it. For example, r = 50 puts it at (cx, cy - 50), giving a pointy-top
 * hexagon.
 */
private fun DrawScope.hex(r: Float): Path = Path().apply {
    for (i in 0 until 6) {
        val a = Math.toRadians(60.0 * i - 90)
        val px = center.x + (r * cos(a)).toFloat()
        val py = center.y + (r * sin(a)).toFloat()
        if (i == 0) moveTo(px, py) else lineTo(px, py)
    }
    close()
}

/** Hexagonal badge showing an emoji; drawn in grey and dimmed when locked. */
@Composable
fun HexBadge(
    emoji: String,
    modifier: Modifier = Modifier,
    colors: List<Color> = listOf(Color(0xFFFFD36B), Color(0xFFE08A1E)),
    locked: Boolean = false,
    fontSize: TextUnit = 24.sp
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Half the smaller side keeps the hexagon inside the canvas; an 80 x 100 canvas gives
            // r = 40.
            val r = size.minDimension / 2f
            // When locked, the caller's colors are ignored and a fixed grey pair is used.
            val fill = if (locked) listOf(Color(0xFF4A4F75), Color(0xFF2A2E4F)) else colors
            drawPath(
                hex(r),
                Brush.linearGradient(fill, Offset.Zero, Offset(size.width, size.height))
            )
            // inner highlight
            drawPath(
                hex(r * 0.8f),
                Brush.linearGradient(
                    listOf(Color.White.copy(alpha = 0.35f), Color.Black.copy(alpha = 0.15f)),
                    Offset.Zero, Offset(size.width, size.height)
                )
            )
            // The outline is stroked at 97% of the radius with a width of 5% of r.
            drawPath(
                hex(r * 0.97f),
                Color.White.copy(alpha = 0.35f),
                style = Stroke(width = r * 0.05f)
            )
        }
        // Only the emoji's alpha changes, dropping to 0.4 when locked.
        Text(emoji, Modifier.graphicsLayer { alpha = if (locked) 0.4f else 1f }, fontSize = fontSize)
    }
}
