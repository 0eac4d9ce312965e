/*
 * Connects the BLE scale to the stored data of whichever user is active and turns readings into
 * saved measurements and UI events. The scale reports through the Listener callbacks. Each reading
 * updates `_scaleUi`, and finished weights go through `save`, which stores them, compares them
 * with the previous weight and may suggest another user. Three derived flows (active user, that
 * user's measurements, challenge results) are started eagerly, so `.value` is current when
 * callbacks read it. The `init` collectors send the active user's profile to the scale and turn
 * newly unlocked badges into events.
 */
package corp.bagshitter.balance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import corp.bagshitter.balance.data.Body
import corp.bagshitter.balance.data.ChallengeLog
import corp.bagshitter.balance.data.Challenges
import corp.bagshitter.balance.data.Gamification
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.Repo
import corp.bagshitter.balance.data.User
import corp.bagshitter.balance.data.withScaleData
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Pilote la balance BLE et expose les données de l'utilisateur actif. Une mesure
 * proche de celle d'un autre utilisateur alimente la proposition « aujourd'hui c'était X ».
 */
class AppViewModel(app: Application) : AndroidViewModel(app), BleScale.Listener {

    val repo = Repo.get(app)

    private val scale = BleScale(app, this)

    private val _scaleUi = MutableStateFlow(ScaleUi())
    val scaleUi: StateFlow<ScaleUi> = _scaleUi

    /**
     * `tryEmit` never suspends, so callbacks can emit from any context. Emissions made while no
     * collector is subscribed are dropped, and up to 8 events are buffered for slow collectors.
     */
    val events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 8)

    /** Logs de diagnostic visibles à l'écran (limités à 300 lignes). */
    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log

    /**
     * Holds the weight-only record saved by `onWeightOnly` until the scale sends its composition
     * under the same id.
     */
    private var provisionalMeasurement: Measurement? = null
    /**
     * Set only by an explicit stop, so that `onForeground` does not restart a scale the user
     * turned off.
     */
    private var userStopped = false

    /**
     * Falls back to the first user when the stored id matches no one, and is null only when there
     * are no users.
     */
    val activeUser = combine(repo.users, repo.activeUserId) { users, id ->
        users.find { it.id == id } ?: users.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val userMeasurements = combine(repo.measurements, activeUser) { list, u ->
        if (u == null) emptyList() else list.filter { it.userId == u.id }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val gamification = combine(repo.measurements, repo.challenges, activeUser) { ms, cs, u ->
        if (u == null) null else Challenges.compute(u, ms, cs[u.id] ?: ChallengeLog())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch {
            // Each change of active user pushes that user's height, age and gender to the scale
            // and resends them, so the body composition uses the right profile.
            activeUser.collect {
                it?.let { u ->
                    scale.setProfile(BleScale.Profile(u.heightCm, u.age, u.gender))
                    scale.resendProfile()
                }
            }
        }
        // Badges.
        viewModelScope.launch {
            gamification.collect { g ->
                val u = activeUser.value ?: return@collect
                g ?: return@collect
                val log = repo.log(u.id)
                val seen = log.seenBadges
                val fresh = g.badges.filter { it.unlocked && it.id !in seen }
                if (fresh.isNotEmpty()) {
                    // Tant qu'aucun badge n'a été vu, n'émet que s'il y en a au plus deux ;
                    // dans tous les cas, les nouveaux badges sont marqués comme vus.
                    if (seen.isNotEmpty() || fresh.size <= 2) {
                        fresh.forEach { events.tryEmit(UiEvent.BadgeUnlocked(it.emoji, it.title)) }
                    }
                    // The extra "_" id is stored with the real ones, so the seen set is no longer
                    // empty after the first batch and the at-most-two limit applies only then.
                    repo.markBadgesSeen(u.id, fresh.map { it.id }.toSet() + "_")
                }
            }
        }
    }

    // ---- Balance --------------------------------------------------------

    fun startScale() {
        userStopped = false
        // The profile is set before `start()`, so the first connection already carries it.
        activeUser.value?.let { u ->
            scale.setProfile(BleScale.Profile(u.heightCm, u.age, u.gender))
        }
        scale.start()
        _scaleUi.value = _scaleUi.value.copy(running = true)
    }

    fun stopScale(byUser: Boolean = true) {
        if (byUser) userStopped = true
        scale.stop()
        _scaleUi.value = _scaleUi.value.copy(running = false, connected = false, liveKg = null)
    }

    /**
     * Appelé au passage en premier plan : relance le scan si l'option « reconnexion
     * automatique » est active, que ce n'est pas l'utilisateur qui a arrêté la balance
     * et qu'elle ne tourne pas déjà.
     */
    fun onForeground(canScan: Boolean) {
        // Backgrounding does not set `userStopped`, so a scale stopped by `onBackground` can be
        // restarted here.
        if (canScan && repo.autoConnect.value && !userStopped && !scale.isRunning) {
            startScale()
        }
    }

    /** Arrête la balance lors du passage en arrière-plan. */
    fun onBackground() {
        if (scale.isRunning) {
            scale.stop()
            _scaleUi.value = _scaleUi.value.copy(running = false, connected = false, liveKg = null)
        }
    }

    // BleScale.Listener
    override fun onStatus(text: String) {
        _scaleUi.value = _scaleUi.value.copy(status = text)
    }

    /**
     * On disconnect the live weight is cleared, so the screen does not show a stale reading.
     */
    override fun onConnection(connected: Boolean) {
        _scaleUi.value = _scaleUi.value.copy(
            connected = connected,
            liveKg = if (connected) _scaleUi.value.liveKg else null,
        )
    }

    override fun onLiveWeight(kg: Double, stable: Boolean) {
        // < 2 kg = sol, pas de charge.
        val shown = if (kg < 2.0) null else kg
        _scaleUi.value = _scaleUi.value.copy(
            liveKg = shown, stable = stable,
            liveAt = System.currentTimeMillis(),
        )
    }

    override fun onMeasurement(m: ScaleProtocol.Measurement) {
        save(m.weightKg, m)
    }

    /**
     * Returns the new record's id, or null when nothing was saved. The scale passes that id back
     * to `onMeasurementUpdate` when the composition arrives.
     */
    override fun onWeightOnly(kg: Double): Long? {
        val saved = save(kg)
        provisionalMeasurement = saved
        return saved?.id
    }

    override fun onMeasurementUpdate(id: Long, m: ScaleProtocol.Measurement) {
        // An update whose id does not match the pending record is ignored. Clearing the field
        // makes a second update for the same id a no-op as well.
        val current = provisionalMeasurement?.takeIf { it.id == id } ?: return
        provisionalMeasurement = null
        repo.completeMeasurement(current, m)
    }

    override fun onLog(line: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(Date())
        // The newest line goes first, and the list is cut to 300 entries.
        _log.value = (listOf("$ts  $line") + _log.value).take(300)
    }

    // ---- Sauvegarde -----------------------------------------------------

    /** Persiste une mesure et émet un événement UI (avec proposition éventuelle). */
    private fun save(kg: Double, composition: ScaleProtocol.Measurement? = null): Measurement? {
        // Nothing is saved without an active user or with a weight of zero or less. The timestamp
        // serves as both the id and the time.
        val user = activeUser.value ?: return null
        if (kg <= 0.0) return null
        val now = System.currentTimeMillis()
        // This is read before `addMeasurement`, so `previous` is the last record before this one.
        val previous = userMeasurements.value.lastOrNull()
        val baseMeasurement = Measurement(id = now, userId = user.id, time = now, weight = kg)
        val m = composition?.let { baseMeasurement.withScaleData(it) } ?: baseMeasurement
        repo.addMeasurement(m)

        val goal = user.goalKg
        // With a goal of 70, a previous weight of 75 and a new weight of 73, |3| < |5| counts as
        // improved. Without a goal, only a lower weight counts. The first measurement always
        // celebrates.
        val improved = previous != null && (
            if (goal != null) abs(kg - goal) < abs(previous.weight - goal) else kg < previous.weight
        )
        events.tryEmit(
            UiEvent.Saved(
                m = m,
                previous = previous,
                celebrate = improved || previous == null,
                suggest = suggestOther(user, kg),
            )
        )
        _scaleUi.value = _scaleUi.value.copy(liveKg = kg, stable = true)
        return m
    }

    /**
     * Si la mesure s'écarte d'au moins 4 kg de la dernière mesure de l'utilisateur actif,
     * propose l'autre utilisateur dont la dernière mesure est la plus proche (à moins de 2,5 kg).
     */
    private fun suggestOther(active: User, kg: Double): User? {
        val all = repo.measurements.value
        val currentWeight = all.lastOfUser(active) ?: return null
        // Example: the active user's last weight is 80 and the new reading is 70, a gap of 10,
        // which is at least 4. Other users at 71 (gap 1.0) and 68 (gap 2.0) are both under 2.5, so
        // the user at 71 is suggested.
        if (abs(currentWeight - kg) < 4.0) return null
        return repo.users.value.filter { it.id != active.id }.mapNotNull { u ->
            all.lastOfUser(u)?.let { u to abs(it - kg) }
        }.filter { it.second < 2.5 }.minByOrNull { it.second }?.first
    }

    // Ignore les mesures de la dernière seconde (dont celle qui vient d'être enregistrée).
    private fun List<Measurement>.lastOfUser(u: User): Double? =
        lastOrNull { it.userId == u.id && it.time < System.currentTimeMillis() - 1000 }?.weight

    // ---- Actions --------------------------------------------------------

    fun selectUser(id: String) = repo.setActive(id)

    /**
     * Moves a saved measurement to another user by id.
     */
    fun reassign(m: Measurement, to: User) = repo.reassign(m.id, to.id)

    fun deleteMeasurement(m: Measurement) = repo.deleteMeasurement(m.id)

    fun toggleDaily(id: String) {
        val u = activeUser.value ?: return
        repo.toggleDaily(u.id, LocalDate.now(), id)
    }

    fun completeDaily(id: String) {
        val u = activeUser.value ?: return
        repo.completeDaily(u.id, LocalDate.now(), id)
    }

    fun setWater(n: Int) {
        val u = activeUser.value ?: return
        repo.setWater(u.id, LocalDate.now(), n)
    }

    fun csv(): String {
        val users = repo.users.value.associateBy { it.id }
        val fmtDate = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRANCE)
        // Values of zero or less, such as missing composition fields, become empty cells. The
        // French locale writes a decimal comma (72,4), which does not clash with the `;`
        // separator.
        fun kg(v: Double): String = if (v <= 0) "" else "%.1f".format(Locale.FRANCE, v)
        return buildString {
            append("utilisateur;date;poids_kg;imc;graisse_pct;eau_pct;muscle_pct;os_kg;metabolisme_kcal\n")
            for (m in repo.measurements.value) {
                // Measurements whose user no longer exists are left out of the export.
                val u = users[m.userId] ?: continue
                append("${u.name};${fmtDate.format(Date(m.time))};${kg(m.weight)};${kg(Body.bmi(m.weight, u.heightCm))};${kg(m.fat)};${kg(m.water)};${kg(m.muscle)};${kg(m.bone)};${kg(m.bmr)}\n")
            }
        }
    }

    /**
     * Stops the scale when the ViewModel is destroyed, so the BLE connection does not outlive it.
     */
    override fun onCleared() {
        scale.stop()
        super.onCleared()
    }
}
