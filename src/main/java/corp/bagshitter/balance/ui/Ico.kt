/*
 * Builds a fixed set of 24 by 24 vector glyphs as properties of a Kotlin singleton, so each one is
 * built once, when the object is first accessed, and the same ImageVector is reused afterwards.
 * Most glyphs pass a PathBuilder lambda to the private icon helper, which wraps it in one white
 * stroked path with round caps and joins. heart and homeFilled build a filled white path directly
 * instead. All coordinates are in a 24-unit viewport drawn at 24 dp, so one unit is one dp at
 * default size. Nothing changes after initialization.
 */
package corp.bagshitter.balance.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Vector icons used across the app.
 * Built once as ImageVectors and cached.
 */
object Ico {

    // --- navigation glyphs ---
    val home: ImageVector = icon("home") {
        // The first subpath is the roof. The second is the walls, started at y 9.5 so they meet
        // the roof's slopes. The third is the door, which rises from the floor line at y 20.
        moveTo(4f, 11f); lineTo(12f, 4f); lineTo(20f, 11f)
        moveTo(6f, 9.5f); lineTo(6f, 20f); lineTo(18f, 20f); lineTo(18f, 9.5f)
        moveTo(10f, 20f); lineTo(10f, 14f); lineTo(14f, 14f); lineTo(14f, 20f)
    }

    val chart: ImageVector = icon("chart") {
        // The axes are drawn first as one open L. The rising polyline is a separate subpath, so no
        // segment joins it to the axes.
        moveTo(4f, 4f); lineTo(4f, 20f); lineTo(20f, 20f)
        moveTo(7f, 15f); lineTo(11f, 10f); lineTo(14f, 13f); lineTo(19f, 6f)
    }

    val history: ImageVector = icon("history") {
        moveTo(12f, 7f); lineTo(12f, 12f); lineTo(15f, 14f)
        // The arc has radius 8.5 and runs from (3.5,12) to (6,18) with both large-arc and sweep
        // set, so it covers most of a circle. It leaves a gap at the lower left, where the
        // arrowhead on the next line ends at (3.5,12).
        moveTo(3.5f, 12f); arcTo(8.5f, 8.5f, 0f, true, true, 6f, 18f)
        moveTo(3f, 8f); lineTo(3.5f, 12f); lineTo(7f, 10.5f)
    }

    val trophy: ImageVector = icon("trophy") {
        moveTo(8f, 4f); lineTo(16f, 4f); lineTo(16f, 10f)
        // Between (16,10) and (8,10) the chord is 8, which equals the diameter, so this is a half
        // circle. Sweeping clockwise on screen, it dips to y 14, which is where the stem on the
        // stem line begins.
        arcTo(4f, 4f, 0f, false, true, 8f, 10f); close()
        moveTo(8f, 6f); lineTo(5f, 6f); lineTo(5f, 8f); arcTo(3f, 3f, 0f, false, false, 8f, 11f)
        moveTo(16f, 6f); lineTo(19f, 6f); lineTo(19f, 8f); arcTo(3f, 3f, 0f, false, true, 16f, 11f)
        moveTo(12f, 14f); lineTo(12f, 17f)
        moveTo(8f, 20f); lineTo(16f, 20f); lineTo(15f, 17f); lineTo(9f, 17f); close()
    }

    val people: ImageVector = icon("people") {
        // Two half circles of radius 3.5, from (9,11) up to (9,4) and back, close into a full head
        // circle centred at (9,7.5).
        moveTo(9f, 11f); arcTo(3.5f, 3.5f, 0f, true, true, 9f, 4f); arcTo(3.5f, 3.5f, 0f, true, true, 9f, 11f)
        moveTo(2.5f, 20f); arcTo(6.5f, 6.5f, 0f, false, true, 15.5f, 20f)
        moveTo(16f, 4.5f); arcTo(3f, 3f, 0f, false, true, 16f, 10.5f)
        moveTo(18f, 14f); arcTo(5f, 5f, 0f, false, true, 21.5f, 19f)
    }

    val bluetooth: ImageVector = icon("bt") {
        moveTo(7f, 7f); lineTo(17f, 16f); lineTo(12f, 20f); lineTo(12f, 4f)
        lineTo(17f, 8f); lineTo(7f, 17f)
    }

    // --- actions ---
    val plus: ImageVector = icon("plus") { moveTo(12f, 5f); lineTo(12f, 19f); moveTo(5f, 12f); lineTo(19f, 12f) }
    /**
     * This is the same horizontal stroke as plus with its vertical stroke left out.
     */
    val minus: ImageVector = icon("minus") { moveTo(5f, 12f); lineTo(19f, 12f) }
    val check: ImageVector = icon("check") { moveTo(5f, 12.5f); lineTo(10f, 17f); lineTo(19f, 7f) }
    val share: ImageVector = icon("share") {
        moveTo(12f, 15f); lineTo(12f, 3f)
        moveTo(7f, 8f); lineTo(12f, 3f); lineTo(17f, 8f)
        moveTo(5f, 13f); lineTo(5f, 20f); lineTo(19f, 20f); lineTo(19f, 13f)
    }
    val edit: ImageVector = icon("edit") {
        // close() draws the last edge back to (4,20), but the outline is still only stroked. No
        // path built by icon is filled.
        moveTo(4f, 20f); lineTo(8f, 19f); lineTo(19f, 8f); lineTo(16f, 5f); lineTo(5f, 16f); close()
        moveTo(14f, 7f); lineTo(17f, 10f)
    }
    val trash: ImageVector = icon("trash") {
        moveTo(4f, 7f); lineTo(20f, 7f)
        moveTo(9f, 7f); lineTo(9f, 4f); lineTo(15f, 4f); lineTo(15f, 7f)
        moveTo(6f, 7f); lineTo(7f, 20f); lineTo(17f, 20f); lineTo(18f, 7f)
    }
    /**
     * play and stop are closed shapes too, but they render as outlines because icon sets no fill.
     */
    val play: ImageVector = icon("play") { moveTo(8f, 5f); lineTo(19f, 12f); lineTo(8f, 19f); close() }
    val stop: ImageVector = icon("stop") { moveTo(7f, 7f); lineTo(17f, 7f); lineTo(17f, 17f); lineTo(7f, 17f); close() }
    val close: ImageVector = icon("close") { moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f) }

    // --- feature glyphs ---
    val scale: ImageVector = icon("scale") {
        // Each corner arc has radius 3 and goes from one edge to the next, a quarter turn.
        // Together they give a square from 3 to 21 with rounded corners.
        moveTo(6f, 3f); lineTo(18f, 3f); arcTo(3f, 3f, 0f, false, true, 21f, 6f); lineTo(21f, 18f)
        arcTo(3f, 3f, 0f, false, true, 18f, 21f); lineTo(6f, 21f); arcTo(3f, 3f, 0f, false, true, 3f, 18f)
        lineTo(3f, 6f); arcTo(3f, 3f, 0f, false, true, 6f, 3f); close()
        // The chord is 9, which is shorter than the diameter of 10, so the small clockwise arc
        // bulges upward. The needle on the next line starts at the chord's midpoint (12,10).
        moveTo(7.5f, 10f); arcTo(5f, 5f, 0f, false, true, 16.5f, 10f)
        moveTo(12f, 10f); lineTo(13.5f, 7.5f)
    }
    val bell: ImageVector = icon("bell") {
        moveTo(6f, 16f); lineTo(6f, 11f); arcTo(6f, 6f, 0f, false, true, 18f, 11f); lineTo(18f, 16f)
        lineTo(19.5f, 17.5f); lineTo(4.5f, 17.5f); close()
        moveTo(10f, 20.5f); lineTo(14f, 20.5f)
    }
    val weight: ImageVector = icon("weight") {
        moveTo(9f, 7f); arcTo(3f, 3f, 0f, true, true, 15f, 7f)
        moveTo(6.5f, 9f); lineTo(17.5f, 9f); lineTo(20f, 20f); lineTo(4f, 20f); close()
    }
    val cloudCheck: ImageVector = icon("cloud") {
        moveTo(7f, 18f); arcTo(4f, 4f, 0f, false, true, 7.5f, 10f)
        arcTo(5.5f, 5.5f, 0f, false, true, 18f, 11f); arcTo(3.5f, 3.5f, 0f, false, true, 17.5f, 18f); close()
        moveTo(9.5f, 14f); lineTo(11.5f, 16f); lineTo(15f, 12.5f)
    }
    val flame: ImageVector = icon("flame") {
        // Cubic curves form the flame's outer edge and its inner notch. The arc of radius 6
        // between (18,14.5) and (6,14.5) is a half circle that forms the rounded base.
        moveTo(12f, 3f); curveTo(13f, 7f, 18f, 9f, 18f, 14.5f); arcTo(6f, 6f, 0f, false, true, 6f, 14.5f)
        curveTo(6f, 11.5f, 8f, 10f, 8.5f, 8f); curveTo(10f, 9.5f, 10.5f, 10.5f, 10.5f, 11.5f)
        curveTo(12f, 9f, 12.5f, 6f, 12f, 3f); close()
    }
    val muscle: ImageVector = icon("muscle") {
        moveTo(4f, 18f); curveTo(5f, 12f, 7f, 8f, 9f, 5f); lineTo(12f, 4.5f); lineTo(12.5f, 7f)
        lineTo(10.5f, 8f); curveTo(10f, 10f, 10.5f, 12f, 11f, 13f)
        curveTo(14f, 10.5f, 19f, 11.5f, 20f, 15f); curveTo(20f, 18.5f, 15f, 20f, 11f, 19.5f)
        curveTo(8f, 19.5f, 6f, 19f, 4f, 18f); close()
    }
    val gauge: ImageVector = icon("gauge") {
        moveTo(3.5f, 16f); arcTo(8.5f, 8.5f, 0f, true, true, 20.5f, 16f)
        moveTo(12f, 14f); lineTo(16f, 9f)
        // A segment 0.01 long, drawn with a round cap, shows as a dot 2 units wide at the needle's
        // pivot.
        moveTo(12f, 14f); lineTo(12.01f, 14f)
    }
    val drop: ImageVector = icon("drop") {
        moveTo(12f, 3f); curveTo(15f, 7f, 18.5f, 10.5f, 18.5f, 14.5f); arcTo(6.5f, 6.5f, 0f, false, true, 5.5f, 14.5f)
        curveTo(5.5f, 10.5f, 9f, 7f, 12f, 3f); close()
    }
    val bone: ImageVector = icon("bone") {
        moveTo(8.5f, 13.5f); lineTo(13.5f, 8.5f)
        // The end knobs are chains of small arcs of radius 2.2. The large-arc flags switch which
        // way round each knob bulges, so changing any one flag changes the silhouette.
        moveTo(13.5f, 8.5f); arcTo(2.2f, 2.2f, 0f, true, true, 16f, 5f); arcTo(2.2f, 2.2f, 0f, true, true, 19f, 7.5f)
        arcTo(2.2f, 2.2f, 0f, false, true, 15.5f, 10.5f)
        moveTo(8.5f, 13.5f); arcTo(2.2f, 2.2f, 0f, false, false, 5f, 16.5f); arcTo(2.2f, 2.2f, 0f, true, false, 7.5f, 19f)
        arcTo(2.2f, 2.2f, 0f, true, false, 10.5f, 15.5f)
        moveTo(10.5f, 15.5f); lineTo(15.5f, 10.5f)
    }
    val target: ImageVector = icon("target") {
        // If an arc ends exactly where it starts, it is dropped, as in SVG. So the arc ends at
        // 11.99, which leaves a full circle of radius 9 centred at (12,12). The inner ring on the
        // next line uses the same method with radius 5.
        moveTo(12f, 3f); arcTo(9f, 9f, 0f, true, true, 11.99f, 3f)
        moveTo(12f, 7f); arcTo(5f, 5f, 0f, true, true, 11.99f, 7f)
        moveTo(12f, 12f); lineTo(19f, 5f)
        moveTo(16f, 5f); lineTo(19f, 5f); lineTo(19f, 8f)
    }
    val trendDown: ImageVector = icon("tdown") {
        moveTo(3f, 7f); lineTo(9f, 13f); lineTo(13f, 9f); lineTo(21f, 17f)
        moveTo(15f, 17f); lineTo(21f, 17f); lineTo(21f, 11f)
    }
    val trendUp: ImageVector = icon("tup") {
        // This is trendDown's geometry flipped vertically: each y becomes 24 minus y, so 7 becomes
        // 17.
        moveTo(3f, 17f); lineTo(9f, 11f); lineTo(13f, 15f); lineTo(21f, 7f)
        moveTo(15f, 7f); lineTo(21f, 7f); lineTo(21f, 13f)
    }
    val arrowDownRight: ImageVector = icon("adr") {
        moveTo(7f, 7f); lineTo(17f, 17f)
        moveTo(9f, 17f); lineTo(17f, 17f); lineTo(17f, 9f)
    }
    val arrowUpRight: ImageVector = icon("aur") {
        moveTo(7f, 17f); lineTo(17f, 7f)
        moveTo(9f, 7f); lineTo(17f, 7f); lineTo(17f, 15f)
    }
    val calendar: ImageVector = icon("cal") {
        moveTo(4f, 6f); lineTo(20f, 6f); lineTo(20f, 20f); lineTo(4f, 20f); close()
        moveTo(4f, 10f); lineTo(20f, 10f)
        // The two binding rings are separate subpaths, each made of a move followed by a line.
        moveTo(8f, 3.5f); lineTo(8f, 7.5f); moveTo(16f, 3.5f); lineTo(16f, 7.5f)
    }
    val wifi: ImageVector = icon("wifi") {
        moveTo(2.5f, 9f); arcTo(14f, 14f, 0f, false, true, 21.5f, 9f)
        moveTo(5.5f, 12.5f); arcTo(9.5f, 9.5f, 0f, false, true, 18.5f, 12.5f)
        moveTo(8.5f, 16f); arcTo(5f, 5f, 0f, false, true, 15.5f, 16f)
        // This dot uses the same near-zero segment as in gauge, with a round cap.
        moveTo(12f, 19.5f); lineTo(12.01f, 19.5f)
    }
    val cutlery: ImageVector = icon("cut") {
        // The fork's arc of radius 2.5 spans a chord of 5, so it is a half circle. Its sweep flag
        // is false, so it bends down to y 10.5 between the tines.
        moveTo(7f, 3f); lineTo(7f, 21f); moveTo(4.5f, 3f); lineTo(4.5f, 8f); arcTo(2.5f, 2.5f, 0f, false, false, 9.5f, 8f); lineTo(9.5f, 3f)
        moveTo(17f, 21f); lineTo(17f, 3f); curveTo(14.5f, 5f, 14f, 9f, 14.5f, 13f); lineTo(17f, 13f)
    }
    val chevronRight: ImageVector = icon("chev") { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) }
    val bars: ImageVector = icon("bars") {
        moveTo(5f, 20f); lineTo(5f, 13f); moveTo(5f, 20f); lineTo(19f, 20f)
        moveTo(10f, 20f); lineTo(10f, 8f)
        moveTo(15f, 20f); lineTo(15f, 4f)
    }
    val user: ImageVector = icon("user") {
        // A head circle of radius 4 centred at (12,8), built from two half circles in the same way
        // as in people.
        moveTo(12f, 12f); arcTo(4f, 4f, 0f, true, true, 12f, 4f); arcTo(4f, 4f, 0f, true, true, 12f, 12f)
        moveTo(4.5f, 21f); arcTo(7.5f, 7.5f, 0f, false, true, 19.5f, 21f)
    }
    val award: ImageVector = icon("award") {
        // The arc runs almost back to its start point, as in target, and gives a circle of radius
        // 6 centred at (12,9). The ribbon starts at y 14, inside the circle's lower edge.
        moveTo(12f, 15f); arcTo(6f, 6f, 0f, true, true, 11.99f, 15f)
        moveTo(8.5f, 14f); lineTo(7f, 21f); lineTo(12f, 18.5f); lineTo(17f, 21f); lineTo(15.5f, 14f)
    }

    /** Filled heart. */
    val heart: ImageVector =
        ImageVector.Builder("heart", 24.dp, 24.dp, 24f, 24f).apply {
            // Only a fill is set here, so the outline stroke settings that icon uses do not apply
            // to this shape.
            path(fill = SolidColor(Color.White)) {
                moveTo(12f, 20.5f)
                curveTo(5f, 15.5f, 2.5f, 12.5f, 2.5f, 8.8f)
                // The two arcs of radius 4.8 form the lobes and meet at the notch (12,6.5). The
                // curves before and after them meet at the tip (12,20.5).
                arcTo(4.8f, 4.8f, 0f, false, true, 12f, 6.5f)
                arcTo(4.8f, 4.8f, 0f, false, true, 21.5f, 8.8f)
                curveTo(21.5f, 12.5f, 19f, 15.5f, 12f, 20.5f)
                close()
            }
        }.build()

    /** Filled home. */
    val homeFilled: ImageVector =
        ImageVector.Builder("homef", 24.dp, 24.dp, 24f, 24f).apply {
            path(fill = SolidColor(Color.White)) {
                // The outline starts at the apex and traces the eaves and walls. It cuts a doorway
                // from x 9.5 to 14.5 up to y 14.5, and close() returns to the apex.
                moveTo(12f, 3f); lineTo(21f, 11f); lineTo(19f, 11f); lineTo(19f, 20f)
                lineTo(14.5f, 20f); lineTo(14.5f, 14.5f); lineTo(9.5f, 14.5f); lineTo(9.5f, 20f)
                lineTo(5f, 20f); lineTo(5f, 11f); lineTo(3f, 11f); close()
            }
        }.build()

    /** Stroked 24×24 outline icon, drawn by [draw]. */
    private fun icon(name: String, draw: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
            // Any line that starts at 2.5 or 21.5 still fits in the viewport, because the 2-unit
            // stroke spreads 1 unit to each side. Round caps give open ends a rounded finish, and
            // they are what turn the near-zero segments into dots.
            path(
                stroke = SolidColor(Color.White), strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round, pathBuilder = draw,
            )
        }.build()
}
