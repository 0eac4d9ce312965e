/*
 * Dashboard building blocks: a mascot speech bubble, a tappable notification row, and a picker
 * that chooses the mascot's title and body from the user's data. The picker builds its message
 * from the last measurement in the list, the smoothed weekly weight rate, the goal, the streak and
 * the number of daily challenges left. Small helpers format signed values and relative day labels,
 * and give a composable vertical scroll.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.data.Gamification
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.Metric
import corp.bagshitter.balance.data.Trend
import corp.bagshitter.balance.data.User
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

@Composable
private fun SpeechBubble(take: Pair<String, String>, modifier: Modifier) {
    val shape = RoundedCornerShape(24.dp)
    // Clip comes before background so the fill follows the rounded shape, and padding comes last
    // so the text sits inside the border.
    Column(
        modifier.clip(shape).background(C.purpleCard).border(1.dp, Color(0x669B6BFF), shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The first element of the pair is the bold title and the second is the dimmer body,
        // matching what mascotLine returns.
        Text(take.first, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
        Text(
            take.second,
            style = MaterialTheme.typography.labelMedium,
            color = C.text.copy(alpha = 0.9f),
        )
    }
}

@Composable
private fun NotifRow(icon: String, text: String, onClick: () -> Unit) {
    // Clickable sits before padding, so the padded area also responds to taps and shows the ripple
    // inside the clipped corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.surface2)
            .clickable(onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * La "mascotte" tient un vrai discours situationne: elle lit tes donnees (tendance, objectif,
 * streak, defis restants) et choisit le message le plus pertinent. Zero appel reseau.
 */
private fun mascotLine(
    user: User,
    ms: List<Measurement>,
    game: Gamification?,
    dailyLeft: Int,
): Pair<String, String> {
    // An empty list returns the first-weighing greeting early, so the Trend calls below never
    // receive an empty history.
    val last = ms.lastOrNull() ?: return "Salut ${user.name} ! 👋" to
        "Monte sur la balance pour ta première pesée, je m'occupe du reste."
    val daily = Trend.daily(ms, Metric.WEIGHT, user)
    val ema = Trend.ema(daily)
    // The weekly rate is derived from the EMA of daily weights and may be null, which disables the
    // two trend branches.
    val weekly = Trend.weeklyRate(ema) // kg/sem
    val goal = user.goalKg

    // The first matching branch wins, so a reached goal outranks trend, streak and challenges.
    // Progress means the gap to the goal and the rate share a sign. For example, with goal 70,
    // weight 75 and weekly −0.4, the product is 2 and the message praises progress.
    return when {
        // Objectif atteint.
        goal != null && abs(last.weight - goal) < 0.3 ->
            "Objectif atteint ! 🏆" to "Incroyable travail. On vise la stabilité maintenant ?"
        // Bonne progression vers objectif.
        weekly != null && goal != null && (goal - last.weight) * weekly > 0 ->
            "Super progression ! 🎉" to
                "Tu es sur la bonne voie pour atteindre ton objectif. On continue comme ça ?"
        // Perte significative hors objectif.
        weekly != null && goal == null && weekly < -0.05 ->
            "Belle tendance ! 📉" to
                "Tu baisses d'environ ${fmt(abs(weekly), 1)} kg par semaine. Ajoute un objectif pour voir l'arrivée."
        // Régularité encourageante.
        (game?.streak ?: 0) >= 3 ->
            "${game!!.streak} jours de suite ! 🔥" to "Ta régularité paie. Ne casse pas la série demain !"
        // Invitation aux défis.
        dailyLeft > 0 ->
            "Petit défi ? 💪" to
                "Il te reste $dailyLeft défi${if (dailyLeft > 1) "s" else ""} aujourd'hui, ça prend 2 minutes."
        else ->
            "Bien joué ${user.name} ! ✨" to
                "Chaque pesée compte : la tendance sur plusieurs semaines est ce qui importe."
    }
}

/**
 * Negatives get the Unicode minus sign and zero gets "+", so −0.25 prints as "−" followed by the
 * formatted 0.25.
 */
fun signed(v: Double, decimals: Int = 1): String =
    if (v < 0.0) "−${fmt(abs(v), decimals)}" else "+${fmt(abs(v), decimals)}"

/**
 * The date in the system zone is compared with today's local date, so anything older than
 * yesterday falls back to a day-month label in French.
 */
fun dayLabel(t: Long, now: Long): String {
    val date = java.time.Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate()
    val hm = SimpleDateFormat("HH:mm", Locale.FRANCE).format(java.util.Date(t))
    val today = LocalDate.now()
    return when (date) {
        today -> "Aujourd'hui à $hm"
        today.minusDays(1) -> "Hier à $hm"
        else -> SimpleDateFormat("d MMM à HH:mm", Locale.FRANCE).format(java.util.Date(t))
    }
}

/** Vrai sans objectif, ou si l'objectif est sous le poids mesuré => la perte est "en bien". */
fun goalLowerIsBetter(u: User, m: Measurement): Boolean? = (u.goalKg ?: return true) < m.weight

/**
 * It must be called during composition, because rememberScrollState keeps the scroll position
 * across recompositions.
 */
@Composable
fun Modifier.verticalScrollable(): Modifier = this.verticalScroll(rememberScrollState())
