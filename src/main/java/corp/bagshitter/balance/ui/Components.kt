/*
 * Shared Compose pieces for the app's screens: number formatting, an entrance animation, cards and
 * titles, animated numbers, ring and banded gauges, a radar pulse, confetti, avatars, delta and
 * pill chips, stat tiles, a progress bar and an empty state. Most components take a target value
 * and let a Compose animation move the drawn state toward it. That animation may be
 * animateFloatAsState, an Animatable, an infinite transition or a frame-time loop, so callers only
 * pass new values. Animated numbers and delta chips format through fmt and pick up the
 * tabular-figure style num, so digits keep their width while they change. Each component keeps its
 * own remembered state; none is shared between them.
 */
package corp.bagshitter.balance.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.data.Band
import corp.bagshitter.balance.data.User
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/* ----------------------------- Format helpers ----------------------------- */

val Bold = FontWeight.Bold

/** Figures style merged into number texts: tabular digits, so changing values keep their width. */
val num = TextStyle(fontFeatureSettings = "tnum")

/**
 * The French locale gives a comma as decimal separator, so fmt(72.456) gives "72,5" and fmt(3.0,
 * 0) gives "3". decimals must be zero or more for the built pattern to be valid.
 */
fun fmt(v: Double, decimals: Int = 1): String = String.format(Locale.FRANCE, "%.${decimals}f", v)

/* ---------------------------------- Motion ---------------------------------- */

/** Fade + slide-up entrance; stagger with [index] for list reveals. */
@Composable
fun Modifier.appear(index: Int = 0): Modifier {
    // Remembered so recomposition keeps the current progress instead of restarting at 0.
    val anim = remember { Animatable(0f) }
    // Keyed on Unit, so the entrance runs once when the element enters composition; a later index
    // change does not replay it.
    LaunchedEffect(Unit) {
        // Stagger: index 5 waits 300 ms before starting.
        delay(index * 60L)
        anim.animateTo(1f, tween(520, easing = FastOutSlowInEasing))
    }
    // The value is read inside the layer block, so each frame updates only the layer. At value 0
    // the element is transparent and 40dp lower; at 1 it is opaque and in place.
    return graphicsLayer {
        alpha = anim.value
        translationY = (1f - anim.value) * 40.dp.toPx()
    }
}

/* -------------------------------- Base layout -------------------------------- */

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    brush: Brush? = null,
    padding: Dp = 18.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The same shape drives clip and border, so the background, ripple and outline share the
    // rounded corners.
    val shape = RoundedCornerShape(22.dp)
    // Clip comes before background and clickable so both stay inside the corners. Padding comes
    // last, so the whole card, padding included, is the touch target.
    Column(
        modifier = modifier
            .clip(shape)
            .background(brush ?: C.cardTint)
            .border(1.dp, C.stroke, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content
    )
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier, trailing: @Composable (() -> Unit)? = null) {
    Row(
        modifier = modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all width the trailing slot does not need, pushing trailing
        // content to the end.
        Text(
            text,
            color = C.text,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f)
        )
        trailing?.invoke()
    }
}

/* -------------------------------- Number reveal -------------------------------- */

@Composable
fun AnimatedNumber(
    value: Double,
    decimals: Int = 1,
    style: TextStyle,
    color: Color = C.text,
    suffix: String = "",
    modifier: Modifier = Modifier,
    durationMillis: Int = 900
) {
    // Animates as Float, so the shown value passes through intermediate numbers. Going from 70 to
    // 72 shows "70,8" on the way, and the text is reformatted each frame.
    val display by animateFloatAsState(
        targetValue = value.toFloat(),
        animationSpec = tween(durationMillis, easing = FastOutSlowInEasing),
        label = "num"
    )
    // The suffix is appended directly, so callers include any space they want.
    Text(
        fmt(display.toDouble(), decimals) + suffix,
        style = style.merge(num),
        color = color,
        modifier = modifier
    )
}

/* -------------------------------- Ring Gauge -------------------------------- */

/**
 * Progress ring with gradient sweep and a bright dot at the head.
 * [progress] is 0..1. Center content via the [content] slot.
 */
@Composable
fun RingGauge(
    progress: Float,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 14.dp,
    colors: List<Color> = C.mintViolet,
    trackColor: Color = Color(0x14FFFFFF),
    /** Full 360° track/arc instead of the default 270° arc. */
    full: Boolean = false,
    /** Springs to a new progress instead of jumping to it. */
    animate: Boolean = true,
    content: @Composable BoxScope.() -> Unit = {}
) {
    // Progress is clamped to 0..1 first. animate=false uses snap, which jumps to the new sweep
    // with no motion.
    val sweep by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = if (animate) spring(dampingRatio = 0.8f, stiffness = 50f) else snap(),
        label = "ring"
    )
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = strokeWidth.toPx()
            // The stroke is centred on the arc path, so its width is subtracted to keep it inside.
            // In a 200px box with a 40px stroke, the diameter is 160 and the outer edge reaches
            // exactly 100px from centre.
            val diameter = size.minDimension - stroke
            val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
            // Canvas angles run clockwise from 3 o'clock. 270° is the top; 135° starts a 270° arc
            // that ends at 405°, leaving the gap centred at the bottom.
            val startAngle = if (full) 270f else 135f  // start at top when full, else bottom-left
            val sweepTotal = if (full) 360f else 270f
            val arcSize = Size(diameter, diameter)
            val sw = Stroke(stroke, cap = StrokeCap.Round)

            drawArc(
                color = trackColor,
                startAngle = startAngle,
                sweepAngle = sweepTotal,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = sw
            )
            // Skips the arc and head dot near zero, so an empty gauge shows only the track.
            if (sweep > 0.001f) {
                val center = this.center
                // Gradient rotated so it begins at the start angle.
                rotate(startAngle, pivot = center) {
                    // sweepGradient starts at 3 o'clock, so the canvas is rotated by startAngle
                    // and the arc drawn from 0 to line the gradient up with the arc. The first
                    // colour is repeated at the end to close the full circle without a seam;
                    // colors must not be empty.
                    drawArc(
                        brush = Brush.sweepGradient(colors + colors.first(), center = center),
                        startAngle = 0f,
                        sweepAngle = sweepTotal * sweep,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = sw
                    )
                }
                // Head dot
                val headAngle = Math.toRadians((startAngle + sweepTotal * sweep).toDouble())
                // The head angle is computed in unrotated coordinates. For a 270° gauge at sweep
                // 0.5 it is 135+135 = 270°, the top. r is half the diameter, which puts the dot on
                // the stroke centreline.
                val r = (diameter / 2f).toDouble()
                val head = Offset(
                    center.x + (r * cos(headAngle)).toFloat(),
                    center.y + (r * sin(headAngle)).toFloat()
                )
                // A wide faint halo under a small solid core.
                drawCircle(color = Color.White.copy(alpha = 0.25f), radius = stroke * 0.9f, center = head)
                drawCircle(color = Color.White, radius = stroke * 0.32f, center = head)
            }
        }
        // Drawn after the Canvas, so centre content sits above the ring.
        content()
    }
}

/* ----------------------------- Banded Gauge ----------------------------- */

/**
 * Colored bands across the value range, with a marker at the current value
 * and optional band labels.
 */
@Composable
fun BandGauge(
    value: Double,
    bands: List<Band>,
    modifier: Modifier = Modifier,
    showLabels: Boolean = true
) {
    // bands must be non-empty and ordered by from; the range runs from the first band's start to
    // the last band's end.
    val min = bands.first().from
    val max = bands.last().to
    val span = max - min
    // Bands 10..40 with value 25 give 15/30 = 0.5; values outside the range pin the knob to an
    // end.
    val target = ((value - min) / span).toFloat().coerceIn(0f, 1f)
    // The low damping ratio makes the knob bounce around the new position before settling.
    val fraction by animateFloatAsState(target, spring(dampingRatio = 0.55f, stiffness = 200f), label = "band")

    Column(modifier) {
        Box(Modifier.fillMaxWidth().height(22.dp), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxSize()) {
                // An 8dp bar centred vertically in the 22dp box, leaving room for the 16dp knob.
                val h = 8.dp.toPx()
                val top = size.height / 2f - h / 2f
                // segmented bands with rounded ends
                bands.forEach { b ->
                    val x0 = (((b.from - min) / span) * size.width).toFloat()
                    // With width 300 and range 10..40, a 10..25 band spans x 0..150. It is inset
                    // 1.5dp at each end, leaving a 3dp gap between neighbours.
                    val x1 = (((b.to - min) / span) * size.width).toFloat()
                    drawRoundRect(
                        color = Color(b.color),
                        topLeft = Offset(x0 + 3.dp.toPx() / 2f, top),
                        size = Size(x1 - x0 - 3.dp.toPx(), h),
                        cornerRadius = CornerRadius(h / 2f)
                    )
                }
                // marker knob with shadow
                val cx = fraction * size.width
                // The shadow is 1dp larger and 1dp lower than the knob to fake depth.
                drawCircle(color = Color.Black.copy(alpha = 0.35f), radius = 9.dp.toPx(), center = Offset(cx, size.height / 2f + 1.dp.toPx()))
                drawCircle(color = Color.White, radius = 8.dp.toPx(), center = Offset(cx, size.height / 2f))
                // band color dot
                val current = bands.firstOrNull { value < it.to }
                drawCircle(color = Color(current?.color ?: bands.last().color), radius = 4.dp.toPx(), center = Offset(cx, size.height / 2f))
            }
        }
        if (showLabels) {
            Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                bands.forEach { b ->
                    val w = (b.to - b.from) / span
                    Text(
                        b.label,
                        style = MaterialTheme.typography.labelSmall,
                        color = C.muted,
                        modifier = Modifier.weight(w.toFloat()),
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/* ----------------------------- Radar / Pulse ----------------------------- */

@Composable
fun RadarPulse(modifier: Modifier = Modifier, color: Color = C.mint, active: Boolean = true) {
    // The phase keeps running while inactive; only drawing is skipped, so rings resume mid-cycle.
    val inf = rememberInfiniteTransition(label = "radar")
    val wave by inf.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
        label = "phase"
    )
    Canvas(modifier) {
        if (!active) return@Canvas
        val maxR = size.minDimension / 2f
        // Three rings a third of a cycle apart. At wave 0.5 their phases are 0.5, 0.833 and 0.167.
        repeat(3) { i ->
            val p = (wave + i / 3f) % 1f
            // Each ring grows from 35% to 100% of the half-size while fading from 0.35 alpha to 0.
            // At phase 0.5 the radius is 0.675 of the maximum and alpha is 0.175.
            val r = maxR * (0.35f + p * 0.65f)
            drawCircle(color = color.copy(alpha = (1f - p) * 0.35f), radius = r, style = Stroke(width = 2.dp.toPx()))
        }
    }
}

/** Subtle infinite scale pulse. */
@Composable
fun rememberPulse(from: Float = 0.96f, to: Float = 1.04f, durationMs: Int = 1400): Float {
    // Reverse mode runs from→to→from, so a full breath lasts twice durationMs, 2800 ms by default.
    val t = rememberInfiniteTransition(label = "pulse")
    val v by t.animateFloat(
        initialValue = from, targetValue = to,
        animationSpec = infiniteRepeatable(tween(durationMs, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "s"
    )
    return v
}

/* ---------------------------------- Confetti ---------------------------------- */

/** One confetti piece: start x (0..1 of the width), speeds, colour, size and rotation in degrees. */
data class Particle(
    val x: Float,
    val vx: Float,
    val vy: Float,
    val color: Color,
    val size: Float,
    val spin: Float,
    val rot0: Float,
)

/**
 * One-shot confetti burst, restarted whenever [seed] changes; nothing is drawn for a seed of 0.
 * Pure Canvas, driven by frame time.
 */
@Composable
fun Confetti(seed: Int, modifier: Modifier = Modifier) {
    /**
     * Returns before any state is remembered, so seed 0 composes nothing.
     */
    if (seed == 0) return
    /**
     * Seeded Random makes the same seed always produce the same layout of pieces. Sideways speed
     * is ±0.25 width per second, fall speed 0.15..0.65, size 6..14px and spin ±360°/s.
     */
    val particles = remember(seed) {
        val rnd = Random(seed)
        val palette = listOf(C.mint, C.violet, C.amber, C.coral, C.sky, C.pink)
        List(90) {
            Particle(
                x = rnd.nextFloat(),
                vx = (rnd.nextFloat() - 0.5f) * 0.5f,
                vy = 0.15f + rnd.nextFloat() * 0.5f,
                color = palette[rnd.nextInt(palette.size)],
                size = 6f + rnd.nextFloat() * 8f,
                spin = (rnd.nextFloat() - 0.5f) * 720f,
                rot0 = rnd.nextFloat() * 360f
            )
        }
    }
    /**
     * Keyed by seed, so a new seed resets the clock along with the particles.
     */
    var start by remember(seed) { mutableLongStateOf(0L) }
    var now by remember(seed) { mutableLongStateOf(0L) }
    /**
     * start is taken from the first frame, then now is written every frame. Each write recomposes
     * until 3200 ms have passed, when the loop ends.
     */
    LaunchedEffect(seed) {
        start = withFrameMillis { it }
        while (now - start < 3200) {
            now = withFrameMillis { it }
        }
    }
    /**
     * Before the first frame both clocks are 0, giving t = 0.
     */
    val t = ((now - start) / 1000f).coerceAtLeast(0f)
    /**
     * Past 3.2 s nothing is composed, so the finished burst costs no drawing.
     */
    if (t > 3.2f) return
    Canvas(modifier.fillMaxSize()) {
        particles.forEach { p ->
            val px = (p.x + p.vx * t) * size.width
            // Pieces start 40px above the top and fall with their speed plus a 0.45·t² gravity
            // term, scaled to 55% of the height. With vy 0.4, t = 1 and height 1000, py = -40 +
            // 0.85·550 = 427.5.
            val py = -40f + (p.vy * t + 0.45f * t * t) * size.height * 0.55f
            // Pieces that have fallen below the bottom edge are skipped.
            if (py > size.height) return@forEach
            // Linear fade that reaches 0 at 3.2 s; half opacity at 1.6 s.
            val alpha = (1f - t / 3.2f).coerceIn(0f, 1f)
            rotate(p.rot0 + p.spin * t, pivot = Offset(px, py)) {
                // A rectangle of size × size/2 centred on (px, py), the same point the rotation
                // pivots on.
                drawRect(
                    color = p.color.copy(alpha = alpha),
                    topLeft = Offset(px - p.size / 2f, py - p.size / 4f),
                    size = Size(p.size, p.size / 2f)
                )
            }
        }
    }
}

/* ---------------------------- Misc pieces ---------------------------- */

@Composable
fun Avatar(user: User, size: Dp = 40.dp, selected: Boolean = false, modifier: Modifier = Modifier) {
    // ring animates 0→1 on selection and scales the border width to 2dp, its alpha and the inner
    // gap to 3dp together.
    val ring by animateFloatAsState(if (selected) 1f else 0f, tween(300), label = "av")
    // The border is drawn on the full size before padding. Clip and background apply to the padded
    // area, leaving a gap between the ring and the gradient disc.
    Box(
        modifier = modifier
            .size(size)
            .border(2.dp * ring, Color(user.color).copy(alpha = ring), CircleShape)
            .padding(3.dp * ring)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(Color(user.color).copy(alpha = 0.45f), Color(user.color).copy(alpha = 0.15f))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The emoji scales with the avatar: 40dp gives 18sp.
        Text(user.emoji, fontSize = (0.45f * size.value).sp)
    }
}

/** Δ delta chip. [lowerIsBetter] null = neutral. */
@Composable
fun DeltaChip(delta: Double, unit: String = "kg", lowerIsBetter: Boolean? = true, decimals: Int = 1) {
    // The stable check only applies with decimals above 0. With decimals 0, a delta of 0.03 shows
    // "▲ 0 kg".
    if (abs(delta) < 0.05 && decimals > 0) {
        Pill("= stable", C.muted)
        return
    }
    // Delta −0.3 with lowerIsBetter true is good, so it shows mint "▼ 0,3 kg". null skips
    // judgement and uses the neutral colour.
    val good = when (lowerIsBetter) {
        true -> delta < 0
        false -> delta > 0
        null -> null
    }
    val color = when (good) {
        true -> C.mint
        false -> C.coral
        null -> C.sky
    }
    // A zero delta takes the ▲ branch.
    val sign = if (delta < 0) "▼" else "▲"
    // trim drops the trailing space when unit is empty.
    Pill("$sign ${fmt(abs(delta), decimals)} $unit".trim(), color)
}

/**
 * RoundedCornerShape(50) is 50% corners, a stadium shape at any width. Clip comes before
 * background so the tint follows it.
 */
@Composable
fun Pill(text: String, color: Color, modifier: Modifier = Modifier) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium.merge(num),
        color = color,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

/** Small labeled stat tile used in grids. */
@Composable
fun StatTile(
    label: String,
    value: String,
    hint: String? = null,
    color: Color = C.text,
    modifier: Modifier = Modifier,
    icon: String? = null
) {
    // Label, value and optional hint are single-line, so long text is cut rather than growing the
    // tile.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(C.surface2.copy(alpha = 0.6f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Text(icon, fontSize = 13.sp)
                Spacer(Modifier.width(5.dp))
            }
            Text(label, style = MaterialTheme.typography.labelMedium, color = C.muted,
                maxLines = 1)
        }
        Text(value, style = MaterialTheme.typography.titleLarge.merge(num), color = color,
            maxLines = 1)
        if (hint != null) {
            Text(hint, style = MaterialTheme.typography.labelSmall, color = C.muted,
                maxLines = 1)
        }
    }
}

/** Thin gradient progress bar. */
@Composable
fun SoftProgress(progress: Float, modifier: Modifier = Modifier, colors: List<Color> = listOf(C.mint, C.sky), height: Dp = 8.dp) {
    // Progress is clamped and tweened over 900 ms, so updates glide instead of jumping.
    val p by animateFloatAsState(progress.coerceIn(0f, 1f), tween(900, easing = FastOutSlowInEasing), label = "prog")
    Box(
        modifier
            .height(height)
            .clip(RoundedCornerShape(50))
            .background(Color(0x14FFFFFF))
    ) {
        // fillMaxWidth takes the animated fraction of the track width, so 0 gives an empty track.
        // The fill is clipped on its own so its leading end is rounded too.
        Box(
            Modifier
                .fillMaxWidth(p)
                .height(height)
                .clip(RoundedCornerShape(50))
                .background(Brush.horizontalGradient(colors))
        )
    }
}

/** Empty-state block: pulsing emoji, title and centered caption. */
@Composable
fun EmptyState(emoji: String, title: String, text: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(vertical = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The pulse scale is applied in graphicsLayer, so the emoji grows and shrinks between 0.96
        // and 1.04 without moving the title below it.
        val pulse = rememberPulse()
        Text(emoji, fontSize = 48.sp, modifier = Modifier.graphicsLayer { scaleX = pulse; scaleY = pulse })
        Spacer(Modifier.height(10.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, color = C.text)
        Text(text, style = MaterialTheme.typography.bodyMedium, color = C.muted, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp))
    }
}
