/*
 * Draws the charts screen for one user's measurements. The chosen metric, period index and trend
 * switch are saveable state, and every recomposition derives everything else from them.
 * Measurements are clipped to the period and turned into daily points by Trend.daily, while the
 * trend line is an EMA computed over all history and then clipped. Those values feed the headline
 * figure, the line chart, the min/mean/max tiles and, for weight only, a weekly rate card,
 * weekly-change bars and composition cards whose taps switch the metric.
 */
package corp.bagshitter.balance.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.Metric
import corp.bagshitter.balance.data.Trend
import corp.bagshitter.balance.data.User
import java.time.DayOfWeek
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Each entry pairs a label with a day count; "Tout" uses 100000 days, about 274 years, so its
 * window reaches far back. The saved periodIdx indexes this list, so reordering it changes what a
 * restored index selects.
 */
private val PERIODS = listOf("7 J" to 7, "1 M" to 30, "3 M" to 90, "6 M" to 180, "1 A" to 365, "Tout" to 100000)

/**
 * The when is an expression over an enum, so it must cover every Metric entry, and a new entry
 * will not compile until it gets a branch.
 */
private fun metricColor(m: Metric): Color = when (m) {
    Metric.WEIGHT -> C.mint; Metric.FAT, Metric.FAT_MASS -> C.coral
    Metric.MUSCLE, Metric.LEAN_MASS -> C.violet; Metric.WATER -> C.sky
    Metric.BONE -> C.text; Metric.BMI -> C.sky; Metric.BMR -> C.amber
}

@Composable
fun ChartsScreen(user: User, ms: List<Measurement>) {
    // rememberSaveable keeps these three selections across configuration changes; periodIdx starts
    // at 1, the 30-day period.
    var metric by rememberSaveable { mutableStateOf(Metric.WEIGHT) }
    var periodIdx by rememberSaveable { mutableStateOf(1) }
    var trend by rememberSaveable { mutableStateOf(true) }
    val days = PERIODS[periodIdx].second
    // days is an Int times a Long, so the product is a Long and cannot overflow: 30 days gives
    // 2,592,000,000 ms, and even 100000 days gives 8.64e12 ms. The cutoff is read from the clock
    // only when the screen recomposes.
    val since = System.currentTimeMillis() - days * 86_400_000L
    val range = ms.filter { it.time >= since }
    val points = Trend.daily(range, metric, user)
    // EMA over the full history, then clipped to the selected period.
    val ema = Trend.ema(Trend.daily(ms, metric, user))
    val emaPoints = ema.filter { it.time >= since }
    val col = metricColor(metric)

    Column(
        Modifier.fillMaxSize().verticalScrollable().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Spacer(Modifier.height(4.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()).appear(1), Arrangement.spacedBy(8.dp)) {
            Metric.entries.forEach { m ->
                ChipToggle(m.label, m == metric, metricColor(m)) { metric = m }
            }
        }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(C.surface).padding(4.dp).appear(2)
        ) {
            PERIODS.forEachIndexed { i, (label, _) ->
                val sel = i == periodIdx
                // The loop calls animateColorAsState once per period in a fixed order, so each
                // period label keeps its own fade between the selected shade and transparent.
                val bg by animateColorAsState(if (sel) C.surface2 else Color.Transparent, label = "p")
                val fg = if (sel) C.text else C.muted
                Text(
                    label, Modifier.weight(1f).clip(RoundedCornerShape(50)).background(bg)
                        .clickable { periodIdx = i }.padding(vertical = 9.dp),
                    color = fg, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium
                )
            }
        }

        GlassCard(Modifier.fillMaxWidth().appear(3), padding = 14.dp) {
            // No points means no measurement in the period produced a value for this metric.
            // Weight and BMI need only a weighing, while the other metrics need a barefoot
            // reading.
            if (points.isEmpty()) {
                EmptyState(
                    "📉", "Pas encore de données",
                    if (metric == Metric.WEIGHT || metric == Metric.BMI) "Pèse-toi pour voir ta courbe apparaître."
                    else "Monte pieds nus pour obtenir cette mesure."
                )
            } else {
                Row(verticalAlignment = Alignment.Bottom) {
                    // The headline shows the last daily value in the period.
                    AnimatedNumber(points.last().value, metric.decimals, MaterialTheme.typography.headlineMedium, col)
                    Text(" ${metric.unit}", color = C.muted, modifier = Modifier.padding(bottom = 4.dp))
                    Spacer(Modifier.weight(1f))
                    // The delta is last minus first within the period, so it needs two points;
                    // 80.0 then 78.5 gives -1.5. For weight and BMI, which direction counts as
                    // good comes from goalLowerIsBetter, and for other metrics from the metric
                    // itself.
                    if (points.size >= 2) DeltaChip(
                        points.last().value - points.first().value, metric.unit,
                        if (metric == Metric.WEIGHT || metric == Metric.BMI) goalLowerIsBetter(user, range.last()) else metric.lowerIsBetter,
                        metric.decimals
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Keyed on the selected metric and period.
                LineChart(
                    points, Modifier.fillMaxWidth().height(250.dp),
                    trend = if (trend) emaPoints else emptyList(),
                    goalWeight = if (metric == Metric.WEIGHT) user.goalKg else null,
                    color = col, decimals = metric.decimals, unit = metric.unit,
                    animationKey = metric to periodIdx
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Glisse le doigt sur la courbe", color = C.muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                    Text("Tendance", color = C.violet, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.width(6.dp))
                    // Turning the switch off passes an empty trend list, so the chart draws no
                    // EMA.
                    Switch(
                        trend, { trend = it },
                        colors = SwitchDefaults.colors(
                            checkedTrackColor = C.violet
                        )
                    )
                }
            }
        }

        if (points.isNotEmpty()) {
            // points is non-empty inside this branch, so min() and max() on values cannot throw.
            val values = points.map { it.value }
            Row(Modifier.fillMaxWidth().appear(4), Arrangement.spacedBy(10.dp)) {
                StatTile("Min", fmt(values.min(), metric.decimals), metric.unit, modifier = Modifier.weight(1f))
                StatTile("Moyenne", fmt(values.average(), metric.decimals), metric.unit, modifier = Modifier.weight(1f))
                StatTile("Max", fmt(values.max(), metric.decimals), metric.unit, modifier = Modifier.weight(1f))
            }
            // The rate uses the full-history EMA, not emaPoints, so it does not change with the
            // selected period.
            val rate = if (metric == Metric.WEIGHT) Trend.weeklyRate(ema) else null
            if (rate != null) {
                GlassCard(Modifier.fillMaxWidth().appear(5)) {
                    Text("Rythme actuel", color = C.muted, style = MaterialTheme.typography.labelMedium)
                    Row(verticalAlignment = Alignment.Bottom) {
                        AnimatedNumber(rate, 2, MaterialTheme.typography.titleLarge, C.violet, " kg / sem.")
                    }
                    // Branches are checked in order, so the boundaries fall upward: -1.2 is fast,
                    // exactly -1.0 and -0.5 are healthy, exactly -0.1 up to 0.1 is stable, and 0.3
                    // is rising.
                    val hint = when {
                        rate < -1.0 -> "Rapide ! Au-delà d'1 kg/semaine, pense à bien manger et dormir."
                        rate < -0.1 -> "Rythme sain et durable 👌"
                        rate <= 0.1 -> "Poids stable."
                        else -> "Ça remonte un peu — rien de grave, regarde la tendance sur plusieurs semaines."
                    }
                    Text(hint, color = C.muted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }

        if (metric == Metric.WEIGHT) {
            // This always covers the last 84 days, twelve weeks, whatever the period. Each
            // measurement is keyed to the Monday of its week, the sorted map puts the weeks in
            // date order, and each week becomes its average weight.
            val byWeek = ms.filter { it.time >= System.currentTimeMillis() - 84L * 86_400_000L }
                .groupBy { it.date.with(DayOfWeek.MONDAY) }
                .toSortedMap()
                .map { (d, list) -> d to list.map { it.weight }.average() }
            if (byWeek.size >= 2) {
                // Each bar is labelled with the later week's Monday as d/M and holds the later
                // average minus the earlier, so averages of 80.4 then 79.9 give -0.5.
                val deltas = byWeek.zipWithNext { a, b ->
                    b.first.format(DateTimeFormatter.ofPattern("d/M", Locale.FRANCE)) to (b.second - a.second)
                }
                SectionTitle("Variation par semaine", Modifier.appear(6))
                GlassCard(Modifier.fillMaxWidth().appear(6)) {
                    // At least two weeks means ms is non-empty here, so ms.last() is present. The
                    // flag is true when there is no goal or the goal is below that weight.
                    WeekBars(deltas, Modifier.fillMaxWidth().height(140.dp), user.goalKg == null || user.goalKg < ms.last().weight)
                }
            }
        }

        // The composition cards use only measurements in the period that carry composition data,
        // and they appear only for the weight metric with two or more such entries.
        val comps = ms.filter { it.hasComposition && it.time >= since }
        if (comps.size >= 2 && metric == Metric.WEIGHT) {
            SectionTitle("Composition", Modifier.appear(7))
            Row(Modifier.fillMaxWidth().appear(7), Arrangement.spacedBy(10.dp)) {
                listOf(Metric.FAT to C.coral, Metric.MUSCLE to C.violet, Metric.WATER to C.sky).forEach { (m, c) ->
                    val vals = comps.mapNotNull { m.value(it, user) }
                    // Tapping a card switches the metric to it, which hides this section because
                    // it shows only under weight.
                    GlassCard(Modifier.weight(1f).clickable { metric = m }, padding = 12.dp) {
                        Text(m.label, color = C.muted, style = MaterialTheme.typography.labelMedium)
                        Text("${fmt(vals.last())} %", color = c, style = MaterialTheme.typography.titleMedium.merge(num))
                        Sparkline(vals, Modifier.fillMaxWidth().height(36.dp).padding(top = 6.dp), c)
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Renders a pill-shaped toggle label. When selected, the background animates to the chip color at
 * 20% alpha and the text to the full color; when not, they go to the surface and muted colors.
 */
@Composable
fun ChipToggle(label: String, selected: Boolean, color: Color = C.mint, onClick: () -> Unit) {
    val bg by animateColorAsState(if (selected) color.copy(alpha = 0.2f) else C.surface, label = "chip")
    val fg by animateColorAsState(if (selected) color else C.muted, label = "chipfg")
    Text(
        label, Modifier.clip(RoundedCornerShape(50)).background(bg).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        color = fg, style = MaterialTheme.typography.labelMedium
    )
}
