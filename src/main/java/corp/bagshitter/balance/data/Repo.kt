/*
 * Keeps users, weigh-ins, per-user challenge logs, the active user id and an auto-connect flag in
 * one process-wide store, exposed as read-only StateFlows. On construction it reads everything
 * from a single JSON file in app storage. If that yields no users, it migrates the old
 * SharedPreferences profile and history instead. Each mutator first replaces the relevant flow
 * value with a new collection, then calls save, which serializes all five values and rewrites the
 * whole file.
 */
package corp.bagshitter.balance.data

import android.content.Context
import corp.bagshitter.balance.ScaleProtocol
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Everything lives in one JSON file; writes are immediate. */
class Repo private constructor(private val ctx: Context) {
    /**
     * Lives in the app's private filesDir, next to the temp file and the broken-file copy used
     * below.
     */
    private val file = File(ctx.filesDir, "danke_balance.json")

    private val _users = MutableStateFlow<List<User>>(emptyList())
    private val _measurements = MutableStateFlow<List<Measurement>>(emptyList())
    private val _challenges = MutableStateFlow<Map<String, ChallengeLog>>(emptyMap())
    private val _activeUserId = MutableStateFlow<String?>(null)
    /**
     * Defaults to true, and load also falls back to true when the key is absent.
     */
    private val _autoConnect = MutableStateFlow(true)

    /**
     * Collectors see each new collection, because mutators assign fresh lists and maps rather than
     * modifying them in place.
     */
    val users: StateFlow<List<User>> = _users.asStateFlow()
    val measurements: StateFlow<List<Measurement>> = _measurements.asStateFlow()
    val challenges: StateFlow<Map<String, ChallengeLog>> = _challenges.asStateFlow()
    val activeUserId: StateFlow<String?> = _activeUserId.asStateFlow()
    val autoConnect: StateFlow<Boolean> = _autoConnect.asStateFlow()

    init {
        load()
        // This also runs when the file is missing or unreadable, or when every user was deleted,
        // because load leaves the user list empty in those cases. The v1 data is migrated only
        // once: after that it is cleared, so these runs create just the default user.
        if (_users.value.isEmpty()) migrateFromV1()
    }

    // ── Users ──────────────────────────────────────────────────────────────
    fun addUser(u: User) {
        _users.value = _users.value + u
        // The first user added while nobody is active becomes active.
        if (_activeUserId.value == null) _activeUserId.value = u.id
        save()
    }

    fun updateUser(u: User) {
        _users.value = _users.value.map { if (it.id == u.id) u else it }
        save()
    }

    fun deleteUser(id: String) {
        _users.value = _users.value.filterNot { it.id == id }
        // Deleting a user also removes that user's measurements and challenge log.
        _measurements.value = _measurements.value.filterNot { it.userId == id }
        _challenges.value = _challenges.value - id
        // The active user falls back to the first remaining user, or to null when the list is now
        // empty.
        if (_activeUserId.value == id) _activeUserId.value = _users.value.firstOrNull()?.id
        save()
    }

    fun setActive(id: String) { _activeUserId.value = id; save() }
    fun setAutoConnect(v: Boolean) { _autoConnect.value = v; save() }

    // ── Measurements ───────────────────────────────────────────────────────
    fun addMeasurement(m: Measurement) {
        // The list stays sorted by time, the same order load produces.
        _measurements.value = (_measurements.value + m).sortedBy { it.time }
        save()
    }

    /** Replace a provisional weigh-in (equal entry) with the settled reading. */
    fun completeMeasurement(provisional: Measurement, scaleData: ScaleProtocol.Measurement) {
        // Matching uses equality, not id. If no entry equals the provisional one, for example
        // because it was deleted or reassigned meanwhile, nothing changes and nothing is written.
        if (_measurements.value.none { it == provisional }) return
        _measurements.value = _measurements.value.map {
            if (it == provisional) it.withScaleData(scaleData) else it
        }
        save()
    }

    fun deleteMeasurement(id: Long) {
        _measurements.value = _measurements.value.filterNot { it.id == id }
        save()
    }

    // Keeps id, time and weight; the body-composition values are reset to 0.0.
    fun reassign(id: Long, userId: String) {
        _measurements.value = _measurements.value.map {
            if (it.id == id) it.copy(it.id, userId, it.time, it.weight, 0.0, 0.0, 0.0, 0.0, 0.0) else it
        }
        save()
    }

    // ── Challenges ─────────────────────────────────────────────────────────
    fun log(userId: String) = _challenges.value[userId] ?: ChallengeLog()

    fun toggleDaily(userId: String, date: LocalDate, challengeId: String) {
        val cur = log(userId); val day = cur.daily[date.key()].orEmpty()
        // A challenge id already present for that day is removed; an absent one is added.
        put(userId, cur.copy(daily = cur.daily + (date.key() to if (challengeId in day) day - challengeId else day + challengeId)))
    }

    fun completeDaily(userId: String, date: LocalDate, challengeId: String) {
        val cur = log(userId); val day = cur.daily[date.key()].orEmpty()
        // Calling this again for a challenge already done that day does nothing, so no save
        // happens.
        if (challengeId !in day) put(userId, cur.copy(daily = cur.daily + (date.key() to (day + challengeId))))
    }

    fun setWater(userId: String, date: LocalDate, glasses: Int) {
        val cur = log(userId)
        // Glass counts are clamped, so 25 is stored as 20 and -3 as 0.
        put(userId, cur.copy(water = cur.water + (date.key() to glasses.coerceIn(0, 20))))
    }

    fun markBadgesSeen(userId: String, ids: Set<String>) {
        val cur = log(userId); put(userId, cur.copy(seenBadges = cur.seenBadges + ids))
    }

    private fun put(userId: String, l: ChallengeLog) {
        // Every challenge change rewrites the whole file.
        _challenges.value = _challenges.value + (userId to l); save()
    }

    // ── Persistence ────────────────────────────────────────────────────────
    private fun load() {
        // A missing file leaves every value at its default, so init then runs the migration.
        if (!file.exists()) return
        try {
            val o = JSONObject(file.readText())
            _users.value = (o.optJSONArray("users") ?: JSONArray()).let { a ->
                (0 until a.length()).map { User.fromJson(a.getJSONObject(it)) }
            }
            _measurements.value = (o.optJSONArray("measurements") ?: JSONArray()).let { a ->
                (0 until a.length()).map { Measurement.fromJson(a.getJSONObject(it)) }.sortedBy { it.time }
            }
            val cs = o.optJSONObject("challenges") ?: JSONObject()
            _challenges.value = cs.keys().asSequence().associateWith { ChallengeLog.fromJson(cs.getJSONObject(it)) }
            // optString gives an empty string for a missing key, and save writes an empty string
            // for a null active id; either way an unknown id falls back to the first user.
            _activeUserId.value = o.optString("active").let { id ->
                if (_users.value.any { it.id == id }) id else _users.value.firstOrNull()?.id
            }
            _autoConnect.value = o.optBoolean("auto", true)
        } catch (e: Exception) {
            // Corrupt file: keep a copy for recovery instead of crashing.
            file.copyTo(File(ctx.filesDir, "danke_balance.broken.json"), overwrite = true)
        }
    }

    /**
     * Serializes concurrent saves on this instance, so two writers never write the shared temp
     * file at the same time.
     */
    @Synchronized
    private fun save() {
        val cs = JSONObject()
        _challenges.value.forEach { (k, v) -> cs.put(k, v.toJson()) }
        val root = JSONObject()
            .put("version", 2)
            .put("users", JSONArray(_users.value.map { it.toJson() }))
            .put("measurements", JSONArray(_measurements.value.map { it.toJson() }))
            .put("challenges", cs)
            .put("active", _activeUserId.value ?: "")
            .put("auto", _autoConnect.value)
        // Write to a temp file, then rename it over the data file.
        val tmp = File(ctx.filesDir, "danke_balance.tmp")
        // The temp file is overwritten on each call.
        tmp.writeText(root.toString())
        tmp.renameTo(file)
    }

    /** v1 stored a single profile + history JSON array in SharedPreferences. */
    private fun migrateFromV1() {
        val sp = ctx.getSharedPreferences("balance", Context.MODE_PRIVATE)
        // The migrated profile gets a fresh random id, and every migrated measurement is tied to
        // it.
        val uid = UUID.randomUUID().toString()
        val h = sp.getInt("height", 170)
        // Birth year is estimated from the stored age: an age of 30 gives the current year minus
        // 30.
        val birthYear = LocalDate.now().year - sp.getInt("age", 30)
        val gender = sp.getInt("gender", GENDER_MALE)
        val user = User(uid, "Moi", "🦊", AVATAR_COLORS[0], h, birthYear, gender, null)
        val hist = runCatching { JSONArray(sp.getString("history", "[]")) }.getOrElse { JSONArray() }
        // Entries without a positive weight, including those with no "w" key, are dropped by the
        // filter below.
        val ms = (0 until hist.length()).map { i ->
            val e = hist.getJSONObject(i)
            val t = e.optLong("t")
            // The id is the timestamp plus the index, so two entries both at time t at positions 3
            // and 4 get ids t+3 and t+4.
            Measurement(t + i, uid, t, e.optDouble("w", 0.0), e.optDouble("f", 0.0), e.optDouble("wa", 0.0),
                e.optDouble("m", 0.0), e.optDouble("b", 0.0), e.optDouble("bmr", 0.0))
        }.filter { it.weight > 0 }
        _users.value = listOf(user)
        _activeUserId.value = uid
        _measurements.value = ms.sortedBy { it.time }
        save()
        // The old preferences are cleared only after save returns, so an exception in save leaves
        // them in place for the next attempt.
        sp.edit().clear().apply()
    }

    companion object {
        /**
         * Volatile lets other threads see the instance as soon as it is assigned.
         */
        @Volatile private var instance: Repo? = null
        /**
         * Double-checked locking builds at most one Repo. The application context is stored so the
         * singleton holds no Activity.
         */
        fun get(ctx: Context) = instance ?: synchronized(this) {
            instance ?: Repo(ctx.applicationContext).also { instance = it }
        }
    }
}
