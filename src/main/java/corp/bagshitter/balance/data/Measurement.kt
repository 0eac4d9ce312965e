/*
 * Holds one weighing: weight plus optional body composition, where zero means absent. It converts
 * to and from a JSON object with short keys, and fromJson reads the keys toJson writes.
 */
package corp.bagshitter.balance.data

import java.time.LocalDate

import org.json.JSONObject

/** Une pesée. */
data class Measurement(
        val id: Long,
        val userId: String,
        val time: Long,
        val weight: Double,
        val fat: Double = 0.0,
        val water: Double = 0.0,
        val muscle: Double = 0.0,
        val bone: Double = 0.0,
        val bmr: Double = 0.0,
) {
    /**
     * Only fat, water, muscle and bone count, so a reading with only a BMR above zero gives false.
     */
    val hasComposition: Boolean
        get() = fat > 0 || water > 0 || muscle > 0 || bone > 0

    /**
     * Day of the epoch-millisecond timestamp in the device's current default time zone.
     */
    val date: LocalDate
        get() = time.toLocalDate()

    fun toJson(): JSONObject =
            JSONObject()
                    .put("id", id)
                    .put("u", userId)
                    .put("t", time)
                    .put("w", weight)
                    .put("f", fat)
                    .put("wa", water)
                    .put("m", muscle)
                    .put("b", bone)
                    .put("bmr", bmr)

    companion object {
        // Missing id, u or t makes getLong or getString throw. Other values fall back to 0.0,
        // which reads as absent.
        fun fromJson(o: JSONObject): Measurement =
                Measurement(
                        id = o.getLong("id"),
                        userId = o.getString("u"),
                        time = o.getLong("t"),
                        weight = o.optDouble("w", 0.0),
                        fat = o.optDouble("f", 0.0),
                        water = o.optDouble("wa", 0.0),
                        muscle = o.optDouble("m", 0.0),
                        bone = o.optDouble("b", 0.0),
                        bmr = o.optDouble("bmr", 0.0),
                )
    }
}
