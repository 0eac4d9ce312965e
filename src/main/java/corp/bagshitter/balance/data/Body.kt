/*
 * Pure formulas and fixed band tables for body composition. Each lookup takes the first band whose
 * upper bound exceeds the value, and any gender other than GENDER_FEMALE gets the non-female
 * tables and offsets.
 */
package corp.bagshitter.balance.data

import kotlin.math.abs
import kotlin.math.min

/** Body composition: BMI, ranges, fat & water bands, composition score. */
object Body {
    val BMI_BANDS = listOf(
        Band("Maigreur",         12.0, 18.5, 0xFF4FC3F7L),
        Band("Normal",           18.5, 25.0, 0xFF3DDC97L),
        Band("Surpoids",         25.0, 30.0, 0xFFFFB454L),
        Band("Obésité",          30.0, 35.0, 0xFFFF8A65L),
        Band("Obésité sévère",   35.0, 42.0, 0xFFFF5370L),
    )

    /**
     * Bands are scanned in order, so 25.0 lands in Surpoids, and 42 or more falls back to the last
     * band.
     */
    fun bmiBand(bmi: Double) = BMI_BANDS.firstOrNull { bmi < it.to } ?: BMI_BANDS.last()
    /**
     * A height of zero or less yields 0.0 instead of dividing by zero; 70 kg at 175 cm gives 70 /
     * 3.0625 ≈ 22.9.
     */
    fun bmi(kg: Double, heightCm: Int) = (heightCm / 100.0).let { if (it <= 0) 0.0 else kg / (it * it) }

    fun healthyRange(heightCm: Int): Pair<Double, Double> {
        val h = heightCm / 100.0
        return 18.5 * h * h to 24.9 * h * h
    }

    fun fatBands(gender: Int) = if (gender == GENDER_FEMALE) listOf(
        Band("Essentiel", 8.0, 14.0, 0xFF4FC3F7L), Band("Athlète", 14.0, 21.0, 0xFF26C6DAL),
        Band("Forme", 21.0, 25.0, 0xFF3DDC97L), Band("Moyen", 25.0, 32.0, 0xFFFFB454L),
        Band("Élevé", 32.0, 50.0, 0xFFFF5370L),
    ) else listOf(
        Band("Essentiel", 2.0, 6.0, 0xFF4FC3F7L), Band("Athlète", 6.0, 14.0, 0xFF26C6DAL),
        Band("Forme", 14.0, 18.0, 0xFF3DDC97L), Band("Moyen", 18.0, 25.0, 0xFFFFB454L),
        Band("Élevé", 25.0, 45.0, 0xFFFF5370L),
    )

    fun fatBand(fat: Double, gender: Int) = fatBands(gender).let { bands ->
        bands.firstOrNull { fat < it.to } ?: bands.last()
    }

    fun waterRange(gender: Int) = if (gender == GENDER_FEMALE) 45.0 to 60.0 else 50.0 to 65.0

    /** Mifflin–St Jeor BMR estimate. */
    fun bmrFormula(kg: Double, u: User) = 10 * kg + 6.25 * u.heightCm - 5 * u.age + if (u.gender == GENDER_FEMALE) -161 else 5

    /** Metabolic age from the measured BMR.
     *  Mifflin inverted; returns null when no BMR is available. */
    fun metabolicAge(m: Measurement, u: User): Int? {
        if (m.bmr <= 0) return null
        val offset = if (u.gender == GENDER_FEMALE) -161 else 5
        // The result is truncated toward zero and then clamped, so an implausible BMR still yields
        // an age between 12 and 90.
        return ((10 * m.weight + 6.25 * u.heightCm + offset - m.bmr) / 5.0).toInt().coerceIn(12, 90)
    }

    /** Composition score 1..100 from BMI, fat and water. */
    fun score(m: Measurement, u: User): Int {
        var s = 100.0
        // The BMI penalty is 4 points per unit away from 22, capped at 40, so a BMI of 27 costs
        // 20.
        s -= min(40.0, abs(bmi(m.weight, u.heightCm) - 22.0) * 4)
        // A fat value of 0 or less counts as not measured; these labels must match those in
        // fatBands exactly.
        if (m.fat > 0) when (fatBand(m.fat, u.gender).label) {
            "Élevé" -> s -= 18; "Moyen" -> s -= 6; "Essentiel" -> s -= 4
        }
        if (m.water > 0) {
            val (lo, hi) = waterRange(u.gender)
            // Water below the range costs one point per percent, up to 8, and water above it costs
            // half a point per percent, up to 4; male 40 % costs 8.
            if (m.water < lo) s -= min(8.0, lo - m.water)
            if (m.water > hi) s -= min(4.0, (m.water - hi) / 2)
        }
        return s.toInt().coerceIn(1, 100)
    }
}
