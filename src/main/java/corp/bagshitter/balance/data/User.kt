/*
 * Holds one user's profile and round-trips it through a JSONObject with short keys; fromJson fills
 * defaults for every key except id, which must be present.
 */
package corp.bagshitter.balance.data

import java.time.LocalDate

import org.json.JSONObject

data class User(
    val id: String,
    val name: String,
    val emoji: String,
    val color: Long,
    val heightCm: Int,
    val birthYear: Int,
    val gender: Int,
    val goalKg: Double?,
    val activity: Int = 1,    // 0..4
    val waterGoal: Int = 8,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Uses only the calendar year, clamped to 10..99: a birthYear ahead of the current year gives
     * a negative difference and becomes 10.
     */
    val age: Int get() = (LocalDate.now().year - birthYear).coerceIn(10, 99)

    /**
     * Clamping keeps an out-of-range activity, such as 7, from throwing when indexing the table;
     * it uses level 4's first value instead.
     */
    val activityFactor: Double get() = ACTIVITY_LEVELS[activity.coerceIn(0, 4)].first

    /**
     * Keys must match those read in fromJson.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("emoji", emoji).put("color", color)
        .put("h", heightCm).put("by", birthYear).put("g", gender)
        .put("goal", goalKg ?: JSONObject.NULL)
        .put("act", activity).put("wg", waterGoal).put("c", createdAt)

    companion object {
        // isNull is true for a missing key as well as an explicit null, so an absent goal becomes
        // null.
        fun fromJson(o: JSONObject) = User(
            id = o.getString("id"),
            name = o.optString("name", "Moi"),
            emoji = o.optString("emoji", "🦊"),
            color = o.optLong("color", AVATAR_COLORS[0]),
            heightCm = o.optInt("h", 170),
            birthYear = o.optInt("by", LocalDate.now().year - 30),
            gender = o.optInt("g", GENDER_MALE),
            goalKg = if (o.isNull("goal")) null else o.optDouble("goal"),
            activity = o.optInt("act", 1),
            waterGoal = o.optInt("wg", 8),
            createdAt = o.optLong("c", System.currentTimeMillis())
        )
    }
}
