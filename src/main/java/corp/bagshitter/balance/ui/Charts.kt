package corp.bagshitter.balance.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.Point
import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/* ------------------------------- Line chart ------------------------------- */

/**
 * Daily values as a line in [color], with the EMA [trend] and a dashed goal line when given.
 * The line is drawn again from the left whenever [animationKey] changes; while a finger presses
 * the chart, the nearest point's value and date are shown above it.
 */
@Composable
fun LineChart(
    points: List<Point>,
    modifier: Modifier = Modifier,
    trend: List<Point> = emptyList(),
    goalWeight: Double? = null,
    color: Color = C.mint,
    decimals: Int = 1,
    unit: String = "",
    animationKey: Any = Unit,
) {
    val reveal = remember(animationKey) { Animatable(0f) }
    LaunchedEffect(animationKey) { reveal.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
    val touchX = remember { mutableStateOf<Float?>(null) }
    val width = remember { mutableStateOf(1f) }
    // The y range covers the points, the trend and the goal, so none of them leaves the chart.
    val values = points.map { it.value } + trend.map { it.value } + listOfNotNull(goalWeight)
    val lo = values.minOrNull() ?: 0.0
    val hi = values.maxOrNull() ?: 1.0
    val pad = ((hi - lo) * 0.12).coerceAtLeast(0.5)
    val t0 = points.firstOrNull()?.time ?: 0L
    val span = ((points.lastOrNull()?.time ?: 0L) - t0).coerceAtLeast(1L)
    // A single point sits in the middle.
    fun xOf(t: Long, w: Float) = if (points.size < 2) w / 2f else (t - t0).toFloat() / span * w
    val touched = touchX.value?.let { x -> points.minByOrNull { abs(xOf(it.time, width.value) - x) } }

    Column(modifier) {
        Text(
            touched?.let {
                "${fmt(it.value, decimals)}${if (unit.isEmpty()) "" else " $unit"} · " +
                    SimpleDateFormat("d MMM yyyy", Locale.FRANCE).format(Date(it.time))
            } ?: " ",
            color = color, style = MaterialTheme.typography.labelMedium.merge(num),
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
        )
        Canvas(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(vertical = 6.dp)
                .pointerInput(Unit) { detectTapGestures(onPress = { awaitTouch(touchX, it) }) }
        ) {
            width.value = size.width
            fun yOf(v: Double) = (size.height * (1 - (v - (lo - pad)) / (hi - lo + 2 * pad))).toFloat()
            goalWeight?.let { g ->
                drawLine(
                    C.amber, Offset(0f, yOf(g)), Offset(size.width, yOf(g)), 2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f)),
                )
            }
            clipRect(right = size.width * reveal.value) {
                if (trend.size >= 2) drawSeries(trend.map { Offset(xOf(it.time, size.width), yOf(it.value)) }, C.violet.copy(alpha = 0.8f), 2.dp.toPx())
                val offsets = points.map { Offset(xOf(it.time, size.width), yOf(it.value)) }
                drawSeries(offsets, color, 3.dp.toPx())
                offsets.forEach { drawCircle(color, 3.dp.toPx(), it) }
            }
            touched?.let {
                val o = Offset(xOf(it.time, size.width), yOf(it.value))
                drawLine(C.muted.copy(alpha = 0.5f), Offset(o.x, 0f), Offset(o.x, size.height), 1.dp.toPx())
                drawCircle(Color.White, 6.dp.toPx(), o)
                drawCircle(color, 4.dp.toPx(), o)
            }
        }
    }
}

private fun DrawScope.drawSeries(offsets: List<Offset>, color: Color, width: Float) {
    if (offsets.size < 2) return
    val path = Path().apply {
        moveTo(offsets.first().x, offsets.first().y)
        offsets.drop(1).forEach { lineTo(it.x, it.y) }
    }
    drawPath(path, color, style = Stroke(width, cap = StrokeCap.Round))
}

/* ------------------------------- Week bars ------------------------------- */

/**
 * One bar per week from a zero line, up for a gain and down for a loss, labelled with its date.
 * Mint when the change goes the good way (down when [lowerIsBetter]), coral otherwise.
 */
@Composable
fun WeekBars(deltas: List<Pair<String, Double>>, modifier: Modifier = Modifier, lowerIsBetter: Boolean = true) {
    val maxAbs = deltas.maxOfOrNull { abs(it.second) }?.takeIf { it > 0 } ?: 1.0
    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().weight(1f)) {
            val slot = size.width / deltas.size.coerceAtLeast(1)
            val mid = size.height / 2f
            drawLine(C.stroke, Offset(0f, mid), Offset(size.width, mid), 1.dp.toPx())
            deltas.forEachIndexed { i, (_, d) ->
                val good = if (lowerIsBetter) d < 0 else d > 0
                val h = (abs(d) / maxAbs * (mid - 4.dp.toPx())).toFloat()
                val w = slot * 0.5f
                drawRoundRect(
                    if (good) C.mint else C.coral,
                    Offset(i * slot + (slot - w) / 2f, if (d > 0) mid - h else mid),
                    Size(w, h.coerceAtLeast(1f)), CornerRadius(4.dp.toPx()),
                )
            }
        }
        Row(Modifier.fillMaxWidth()) {
            deltas.forEach { (label, _) ->
                Text(label, Modifier.weight(1f), color = C.muted, style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center, maxLines = 1)
            }
        }
    }
}

/* ------------------------------- Sparkline ------------------------------- */

/** A small line of [values], scaled to its own min and max. */
@Composable
fun Sparkline(values: List<Double>, modifier: Modifier = Modifier, color: Color = C.mint) {
    Canvas(modifier) {
        if (values.isEmpty()) return@Canvas
        val lo = values.min(); val range = (values.max() - lo).takeIf { it > 0 } ?: 1.0
        val step = if (values.size > 1) size.width / (values.size - 1) else 0f
        val offsets = values.mapIndexed { i, v -> Offset(i * step, (size.height * (1 - (v - lo) / range)).toFloat()) }
        drawSeries(offsets, color, 2.dp.toPx())
        drawCircle(color, 2.5.dp.toPx(), offsets.last())
    }
}

/** The week's weights as a small chart. */
@Composable
fun WeekChart(week: List<Measurement>, modifier: Modifier = Modifier) {
    Sparkline(week.sortedBy { it.time }.map { it.weight }, modifier, C.mint)
}

/* -------------------------------- Heatmap -------------------------------- */

/**
 * [weeks] columns of seven days (Monday on top) ending with today's week; each day takes the
 * colour of its level 0..3, the same four colours as the legend below it.
 */
@Composable
fun Heatmap(dayCounts: Map<LocalDate, Int>, weeks: Int, modifier: Modifier = Modifier) {
    val levels = listOf(Color(0x10FFFFFF), C.mint.copy(.35f), C.mint.copy(.6f), C.mint)
    val today = LocalDate.now()
    val firstMonday = today.with(DayOfWeek.MONDAY).minusWeeks((weeks - 1).toLong())
    Canvas(modifier) {
        val cell = minOf(size.width / weeks, size.height / 7f)
        val gap = cell * 0.18f
        for (w in 0 until weeks) for (d in 0 until 7) {
            val day = firstMonday.plusDays((w * 7 + d).toLong())
            if (day.isAfter(today)) continue
            drawRoundRect(
                levels[(dayCounts[day] ?: 0).coerceIn(0, 3)],
                Offset(w * cell + (size.width - cell * weeks) / 2f, d * cell),
                Size(cell - gap, cell - gap), CornerRadius(gap),
            )
        }
    }
}

/** A centred hint when a list is empty. */
@Composable
fun EmptyHint(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = C.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/* ------------------------------ Water glass ------------------------------ */

/** A glass filled from the bottom to [fraction] (kept within 0..1). */
@Composable
fun WaterGlass(fraction: Float, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val inset = size.width * 0.12f
        val glass = Path().apply {
            moveTo(0f, 0f); lineTo(size.width, 0f)
            lineTo(size.width - inset, size.height); lineTo(inset, size.height); close()
        }
        val level = size.height * (1f - fraction.coerceIn(0f, 1f))
        clipPath(glass) {
            drawRect(C.sky.copy(alpha = 0.12f))
            drawRect(C.sky, Offset(0f, level), Size(size.width, size.height - level))
        }
        drawPath(glass, C.text.copy(alpha = 0.7f), style = Stroke(2.dp.toPx()))
    }
}
