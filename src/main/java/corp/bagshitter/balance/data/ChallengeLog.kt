/*
 * Writes the log to a JSON object under the keys daily, water and seen, and rebuilds it from one;
 * missing sections read back as empty.
 */
package corp.bagshitter.balance.data

import org.json.JSONArray
import org.json.JSONObject

/** Daily done challenges, water cups and seen badges, with JSON conversion. */
data class ChallengeLog(
    val daily: Map<String, Set<String>> = emptyMap(),
    val water: Map<String, Int> = emptyMap(),
    val seenBadges: Set<String> = emptySet(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("daily", JSONObject().apply { daily.forEach { (k, v) -> put(k, JSONArray(v.toList())) } })
        .put("water", JSONObject().apply { water.forEach { (k, v) -> put(k, v) } })
        .put("seen", JSONArray(seenBadges.toList()))

    companion object {
        // A daily value that is not an array, or a water value that cannot be read as an int,
        // throws JSONException.
        fun fromJson(o: JSONObject): ChallengeLog {
            val daily = mutableMapOf<String, Set<String>>()
            o.optJSONObject("daily")?.let { d ->
                for (k in d.keys()) {
                    val a = d.getJSONArray(k)
                    // Repeated ids in a day's array collapse into one set entry.
                    daily[k] = (0 until a.length()).map { a.getString(it) }.toSet()
                }
            }
            val water = mutableMapOf<String, Int>()
            o.optJSONObject("water")?.let { w -> for (k in w.keys()) water[k] = w.getInt(k) }
            // Seen ids also come back as a set, so their order in the array is not kept.
            val seen = o.optJSONArray("seen")
                ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
            return ChallengeLog(daily, water, seen)
        }
    }
}
