package corp.bagshitter.balance.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Dark colour palette and gradients. */
object C {
    /**
     * Colours are ARGB hex. Stroke's 0x40 alpha is 64/255, about 25% opacity.
     */
    val Bg = Color(0xFF0B111C)
    val Surface = Color(0xFF141E2C)
    val Surface2 = Color(0xFF202A3C)
    val Stroke = Color(0x406C7899)
    val Text = Color(0xFFF2F3FF)
    val Muted = Color(0xFFADB9CE)
    val Mint = Color(0xFF2EE6A6)
    val Violet = Color(0xFF9B6BFF)
    val Coral = Color(0xFFFF6B7A)
    val Amber = Color(0xFFFFB020)
    val Sky = Color(0xFF38BDF8)
    val Pink = Color(0xFFF472B6)
    val Blue = Color(0xFF3B6CFF)
    val Sheet = Color(0xFF171E30)
    val Indigo = Color(0xFF6D3FE0)
    /**
     * With no start or end given, the gradient runs from the top-left to the bottom-right of the
     * area it fills.
     */
    val heroGradient = Brush.linearGradient(
        listOf(
            Color(0xFF148CB9), Color(0xFF172655), Color(0xFF29236D), Color(0xFF9345D3),
        )
    )
    /**
     * A plain colour list rather than a Brush, so each caller builds its own brush or direction.
     */
    val mintViolet = listOf(Mint, Sky, Violet)
    val cardTint = Brush.linearGradient(
        listOf(Color(0xFF21283B), Color(0xFF131B29))
    )
    val purpleCard = Brush.linearGradient(
        listOf(
            Color(0xFF34346A), Color(0xFF22203E), Color(0xFF392260), Color(0xFF7D35BF),
        )
    )
    val orangeCard = Brush.linearGradient(
        listOf(
            Color(0xFFAD621D), Color(0xFF482A25), Color(0xFF352437), Color(0xFF9D521C),
        )
    )
}
