package corp.bagshitter.balance.data

import corp.bagshitter.balance.ScaleProtocol

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Integer gender codes. Values other than these two are not defined here.
 */
const val GENDER_MALE = 0
const val GENDER_FEMALE = 1

/**
 * Pairs of activity multiplier and label, from lowest to highest multiplier.
 */
val ACTIVITY_LEVELS =
        listOf(
                1.2 to "Sédentaire",
                1.375 to "Léger",
                1.55 to "Modéré",
                1.725 to "Actif",
                1.9 to "Très actif",
        )

/** Jeu d'emojis proposés comme avatars. */
val AVATAR_EMOJIS =
        listOf(
                "🦊",
                "🐻",
                "🐼",
                "🐯",
                "🦁",
                "🐸",
                "🐙",
                "🦄",
                "🐧",
                "🐨",
                "🐵",
                "🐺",
                "🦉",
                "🐳",
                "🌵",
                "⚡",
        )

/** Couleurs de fond d'avatar (ARGB). */
val AVATAR_COLORS =
        listOf(
                0xFF3DDC97L,
                0xFF8B7CF6L,
                0xFFFF7A6BL,
                0xFFFFB454L,
                0xFF4FC3F7L,
                0xFFF06292L,
                0xFF26C6DAL,
                0xFFAED581L,
        )

/** Copie les valeurs issues de la balance (conserve identifiant, utilisateur et horodatage). */
fun Measurement.withScaleData(m: ScaleProtocol.Measurement) =
        copy(
                weight = m.weightKg,
                fat = m.fatPct,
                water = m.waterPct,
                muscle = m.musclePct,
                bone = m.boneKg,
                bmr = m.bmrKcal,
        )

/** Horodatage d'une mesure (ms) en jour dans le fuseau horaire de l'appareil. */
fun Long.toLocalDate(): LocalDate =
        Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * ISO yyyy-MM-dd text, which sorts in calendar order for four-digit years.
 */
fun LocalDate.key() = this.toString()
