package corp.bagshitter.balance.data

/** Métriques calculables à partir d'une mesure. */
enum class Metric(val label: String, val unit: String, val decimals: Int) {
    WEIGHT("Poids", "kg", 1),
    BMI("IMC", "", 1),
    FAT("Graisse", "%", 1),
    FAT_MASS("Masse grasse", "kg", 1),
    LEAN_MASS("Masse maigre", "kg", 1),
    MUSCLE("Muscle", "%", 1),
    WATER("Eau", "%", 1),
    BONE("Os", "kg", 1),
    BMR("Métabolisme", "kcal", 0);

    /** Valeur de la métrique pour une mesure, pour un utilisateur donné. */
    fun value(m: Measurement, u: User): Double? =
            when (this) {
                WEIGHT -> m.weight
                // BMI uses the user's height, so the same weighing can give different values for
                // different users.
                BMI -> Body.bmi(m.weight, u.heightCm)
                // Zero stands for not measured, so these return null rather than 0.
                FAT -> m.fat.takeIf { it > 0 }
                // Example: 80 kg at 25% fat gives 80 × 25 / 100 = 20 kg. Without fat data the
                // result is null.
                FAT_MASS -> if (m.fat > 0) m.weight * m.fat / 100.0 else null
                // Example: 80 kg at 25% fat gives 80 × 0.75 = 60 kg.
                LEAN_MASS -> if (m.fat > 0) m.weight * (1.0 - m.fat / 100.0) else null
                MUSCLE -> m.muscle.takeIf { it > 0 }
                WATER -> m.water.takeIf { it > 0 }
                BONE -> m.bone.takeIf { it > 0 }
                BMR -> m.bmr.takeIf { it > 0 }
            }

    /** Vrai si une valeur basse est un progrès, faux si c'est la valeur haute, null si indifférent. */
    val lowerIsBetter: Boolean?
        get() =
                when (this) {
                    // The other metrics return null here.
                    FAT, FAT_MASS -> true
                    LEAN_MASS, MUSCLE, WATER -> false
                    else -> null
                }
}
