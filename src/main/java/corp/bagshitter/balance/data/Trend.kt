package corp.bagshitter.balance.data

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.pow

/** Pure functions turning a measurement list into a smoothed trend. */
object Trend {

    /** One point per day (multiple weigh-ins in a day average together). */
    fun daily(ms: List<Measurement>, metric: Metric, u: User): List<Point> =
        ms.mapNotNull { m -> metric.value(m, u)?.let { m to it } }
            .groupBy { it.first.date }.toSortedMap()
            .map { (_, group) -> Point(group.last().first.time, group.map { it.second }.average()) }

    /** Exponential moving average. */
    fun ema(points: List<Point>, alpha: Double = 0.25): List<Point> {
        if (points.isEmpty()) return points
        // Seeding with the first value makes the first output equal the first input instead of
        // drifting up from zero.
        var s = points.first().value
        return points.map { s += alpha * (it.value - s); Point(it.time, s) }
    }

    /** Least-squares slope over a window, returned as change per WEEK. */
    fun weeklyRate(points: List<Point>, days: Int = 30): Double? {
        if (points.size < 2) return null
        val last = points.last().time
        val window = points.filter { last - it.time <= days * 86_400_000L }
        if (window.size < 2) return null
        val xs = window.map { (it.time - window.first().time) / 86_400_000.0 }
        val ys = window.map { it.value }
        val mx = xs.average(); val my = ys.average()
        val vx = xs.sumOf { (it - mx).pow(2) }
        // Two points one day apart give xs 0 and 1, variance 0.5, so no rate.
        if (vx < 1.0) return null // too little spread in time
        val slope = xs.indices.sumOf { (xs[it] - mx) * (ys[it] - my) } / vx // per day
        return slope * 7.0
    }

    fun projection(current: Double, goal: Double, ratePerWeek: Double?): LocalDate? {
        val r = ratePerWeek ?: return null
        if (abs(r) < 0.02) return null
        val gap = goal - current
        // A zero gap also ends here.
        if (gap * r <= 0) return null        // trending away from goal
        val weeks = gap / r
        if (weeks > 260) return null
        // Example: a gap of -3 kg at -0.5 per week gives 6 weeks, 42 days ahead.
        return LocalDate.now().plusDays((weeks * 7).toLong())
    }
}
