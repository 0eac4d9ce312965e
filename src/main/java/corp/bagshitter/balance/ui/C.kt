/*
 * Holds the shared dark-theme colours and linear-gradient brushes that the UI reads. Each gradient
 * brush uses the default span, from the top-left to the bottom-right corner of the area it fills,
 * with its colour stops spaced evenly.
 */
package corp.bagshitter.balance.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Dark colour palette and gradients. */
object C {
    /**
     * Colours are ARGB hex. stroke's 0x40 alpha is 64/255, about 25% opacity.
     */
    val bg = Color(0xFF0B111C)
    val surface = Color(0xFF141E2C)
    val surface2 = Color(0xFF202A3C)
    val stroke = Color(0x406C7899)
    val text = Color(0xFFF2F3FF)
    val muted = Color(0xFFADB9CE)
    val mint = Color(0xFF2EE6A6)
    val violet = Color(0xFF9B6BFF)
    val coral = Color(0xFFFF6B7A)
    val amber = Color(0xFFFFB020)
    val sky = Color(0xFF38BDF8)
    val pink = Color(0xFFF472B6)
    val blue = Color(0xFF3B6CFF)
    val sheet = Color(0xFF171E30)
    val indigo = Color(0xFF6D3FE0)
    val lime = Color(0xFFC6F432)
    /**
     * Four stops, placed at the start, one third, two thirds and the end.
     */
    val heroGradient = Brush.linearGradient(
        listOf(
            Color(0xFF148CB9), Color(0xFF172655), Color(0xFF29236D), Color(0xFF9345D3),
        )
    )
    /**
     * A plain colour list rather than a brush, so callers build their own gradient from it or pick
     * single colours.
     */
    val mintViolet = listOf(mint, sky, violet)
    /**
     * Two close dark tones give a light shading across a card.
     */
    val cardTint = Brush.linearGradient(
        listOf(Color(0xFF21283B), Color(0xFF131B29))
    )
    val purpleCard = Brush.linearGradient(
        listOf(
            Color(0xFF34346A), Color(0xFF22203E), Color(0xFF392260), Color(0xFF7D35BF),
        )
    )
    /**
     * Starts and ends on similar orange tones, with darker stops between.
     */
    val orangeCard = Brush.linearGradient(
        listOf(
            Color(0xFFAD621D), Color(0xFF482A25), Color(0xFF352437), Color(0xFF9D521C),
        )
    )
}
