/*
 * Builds the contents of two dashboard cards, plus small helpers that read or set Compose state,
 * run a callback only for a non-null Measurement, or pass a fixed number to a callback. The card
 * functions extend ColumnScope, so they must be called inside a Column, which stacks their icons,
 * texts and pill. They read only their arguments and hold no state of their own.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.data.Body
import corp.bagshitter.balance.data.Measurement

private fun MutableLongState.readLongState(): Long = this.longValue

private fun MutableState<Boolean>.readBooleanState(): Boolean = this.value

/**
 * Writing value makes Compose recompose whatever read this state.
 */
private fun MutableState<Boolean>.writeBooleanState(value: Boolean) {
    this.value = value
}

fun MutableState<Boolean>.setBooleanTrue() {
    writeBooleanState(true)
}

/**
 * Calls function with the receiver only when it is non-null; a null receiver does nothing.
 */
fun Measurement?.dispatchMeasurement14(function: (Measurement) -> Unit) {
    this?.let(function)
}

fun Measurement?.dispatchMeasurement20(function: (Measurement) -> Unit) {
    this?.let(function)
}

fun Measurement?.dispatchMeasurement23(function: (Measurement) -> Unit) {
    this?.let(function)
}

@Composable
private fun ColumnScope.BmiCardContent(bmi: Double?) {
    Icon(Ico.gauge, null, Modifier.size(20.dp), tint = C.mint)
    // The trailing newline, allowed by maxLines = 2, makes this label always take two lines.
    Text("IMC\n", style = MaterialTheme.typography.labelSmall, color = C.text, lineHeight = 13.sp, maxLines = 2)
    // A null bmi shows a dash, and the band pill below is then left out.
    Text(bmi?.let { fmt(it) } ?: "—", style = MaterialTheme.typography.titleMedium.merge(num), fontWeight = FontWeight.Bold)
    bmi?.let {
        // Body.bmiBand picks a band whose label and color feed MiniPill.
        val b = Body.bmiBand(it)
        MiniPill(b.label, Color(b.color))
    }
}

fun Measurement?.dispatchMeasurement30(function: (Measurement) -> Unit) {
    this?.let(function)
}

fun Measurement?.dispatchMeasurement34(function: (Measurement) -> Unit) {
    this?.let(function)
}

/**
 * Calls onPick once, right away, always with 1.
 */
fun pickOne(onPick: (Int) -> Unit) {
    onPick(1)
}

@Composable
private fun ColumnScope.EvolutionCardContent(last7: List<Double>, week: List<Measurement>) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(Ico.chart, null, Modifier.size(18.dp), tint = C.mint)
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the title the row's free space, which pushes the diff text to the right
        // end.
        Text(
            "Évolution sur 7 jours",
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            modifier = Modifier.weight(1f)
        )
        // A difference needs two values. For example, [80.4, 79.9] gives diff = -0.5, shown in
        // mint. Zero also shows in mint, and any rise shows in coral.
        if (last7.size >= 2) {
            val diff = last7.last() - last7.first()
            Text(signed(diff) + " kg", style = MaterialTheme.typography.labelMedium.merge(num), color = if (diff <= 0) C.mint else C.coral, fontWeight = FontWeight.Bold)
        }
    }
    Spacer(Modifier.height(6.dp))
    // Emptiness is judged from last7, but the chart is drawn from week. The 30.dp vertical padding
    // makes the message nearly as tall as the 80.dp chart.
    if (last7.isEmpty()) Text("Aucune pesée cette semaine", style = MaterialTheme.typography.labelMedium, color = C.muted, modifier = Modifier.padding(vertical = 30.dp))
    else WeekChart(week, Modifier.fillMaxWidth().height(80.dp))
}

/**
 * Calls onPick once, right away, always with 3.
 */
fun pickThree(onPick: (Int) -> Unit) {
    onPick(3)
}
