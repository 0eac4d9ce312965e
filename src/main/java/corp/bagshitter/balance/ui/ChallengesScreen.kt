package corp.bagshitter.balance.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.data.Badge
import corp.bagshitter.balance.data.ChallengeKind
import corp.bagshitter.balance.data.Challenges
import corp.bagshitter.balance.data.DailyChallenge
import corp.bagshitter.balance.data.Gamification
import corp.bagshitter.balance.data.User
import java.time.LocalDate

// ---------- Défis ----------

/** The day's three challenges, the water card, level, streaks and every badge. */
@Composable
fun ChallengesScreen(
    user: User,
    g: Gamification,
    doneSet: Set<String>,
    waterToday: Int,
    onToggle: (String) -> Unit,
    onComplete: (String) -> Unit,
    onWater: (Int) -> Unit,
) {
    val today = Challenges.forDay(user.id, LocalDate.now())
    Column(
        Modifier.fillMaxSize().verticalScrollable().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Défis", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.headlineMedium)
        GlassCard(Modifier.fillMaxWidth().appear(1), C.purpleCard) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RingGauge(g.levelProgress.toFloat(), Modifier.size(84.dp), 9.dp) {
                    Text("Niv. ${g.level}", fontWeight = Bold, style = MaterialTheme.typography.titleMedium.merge(num))
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Niveau ${g.level}", style = MaterialTheme.typography.titleLarge, fontWeight = Bold)
                    Text("${g.xp} XP", color = C.amber, style = MaterialTheme.typography.labelMedium.merge(num))
                    SoftProgress(g.levelProgress.toFloat(), Modifier.fillMaxWidth())
                    Text("Encore ${g.xpToNext} XP pour le niveau ${g.level + 1}", color = C.muted,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Row(Modifier.fillMaxWidth().appear(2), Arrangement.spacedBy(10.dp)) {
            StatTile("Série d'activité", "${g.streak} j", "jours actifs d'affilée", C.amber, Modifier.weight(1f), "🔥")
            StatTile("Série de pesées", "${g.weighStreak} j", "pesées d'affilée", C.mint, Modifier.weight(1f), "⚖️")
        }

        SectionTitle("Défis du jour", Modifier.appear(3)) {
            Text("${today.count { it.id in doneSet }}/${today.size}", color = C.mint,
                style = MaterialTheme.typography.labelMedium.merge(num))
        }
        today.forEachIndexed { i, c ->
            ChallengeCard(c, c.id in doneSet, Modifier.appear(4 + i), onToggle, onComplete)
        }

        WaterCard(waterToday, user.waterGoal, onWater, Modifier.appear(7))

        SectionTitle("Badges", Modifier.appear(8)) {
            Text("${g.badges.count { it.unlocked }}/${g.badges.size}", color = C.amber,
                style = MaterialTheme.typography.labelMedium.merge(num))
        }
        g.badges.forEach { BadgeRow(it) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ChallengeCard(
    c: DailyChallenge,
    done: Boolean,
    modifier: Modifier,
    onToggle: (String) -> Unit,
    onComplete: (String) -> Unit,
) {
    val started = remember(c.id) { mutableStateOf(false) }
    val remaining = remember(c.id) { mutableIntStateOf(c.seconds) }
    val progress = remember(c.id) { mutableFloatStateOf(0f) }
    val bubble = remember(c.id) { Animatable(0.45f) }
    val phase = remember(c.id) { mutableStateOf("") }
    val finish = { started.value = false; onComplete(c.id) }
    // Restarted on each start or stop; both runners return at once when not started.
    LaunchedEffect(c.id, started.value) {
        when (c.kind) {
            ChallengeKind.TIMER -> runTimerCountdown(c, finish, started, remaining, progress)
            ChallengeKind.BREATH -> runBreathCycle(c, bubble, finish, started, phase)
            ChallengeKind.CHECK -> Unit
        }
    }
    fun startStop() {
        started.value = !started.value
        remaining.intValue = c.seconds; progress.floatValue = 0f
    }
    GlassCard(modifier.fillMaxWidth(), padding = 14.dp, onClick = when {
        c.kind == ChallengeKind.CHECK -> { { onToggle(c.id) } }
        done -> null
        else -> ::startStop
    }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.emoji, fontSize = 28.sp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(c.title, style = MaterialTheme.typography.titleMedium, color = if (done) C.mint else C.text)
                Text(c.hint, style = MaterialTheme.typography.labelSmall, color = C.muted)
            }
            val icon = when {
                done -> Ico.check
                c.kind == ChallengeKind.CHECK -> null
                started.value -> Ico.stop
                else -> Ico.play
            }
            Box(
                Modifier.size(36.dp).clip(CircleShape)
                    .background(if (done) C.mint else C.surface2),
                contentAlignment = Alignment.Center,
            ) {
                icon?.let { Icon(it, if (done) "Fait" else null, Modifier.size(18.dp), tint = if (done) C.bg else C.text) }
            }
        }
        if (started.value && c.kind == ChallengeKind.TIMER) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("%d:%02d".format(remaining.intValue / 60, remaining.intValue % 60), color = C.amber,
                    style = MaterialTheme.typography.titleMedium.merge(num))
                Spacer(Modifier.width(12.dp))
                SoftProgress(progress.floatValue, Modifier.weight(1f), listOf(C.amber, C.coral))
            }
        }
        if (started.value && c.kind == ChallengeKind.BREATH) {
            Box(Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(140.dp)) {
                    drawCircle(C.sky.copy(alpha = 0.25f), size.minDimension / 2f * bubble.value)
                    drawCircle(C.sky.copy(alpha = 0.6f), size.minDimension / 2f * bubble.value * 0.7f)
                }
                Text(phase.value, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

@Composable
private fun BadgeRow(b: Badge) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HexBadge(b.emoji, Modifier.size(52.dp), locked = !b.unlocked, fontSize = 22.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(b.title, style = MaterialTheme.typography.titleSmall, color = if (b.unlocked) C.text else C.muted)
            Text(b.desc, style = MaterialTheme.typography.labelSmall, color = C.muted)
            Spacer(Modifier.height(4.dp))
            SoftProgress(b.progress.toFloat(), Modifier.fillMaxWidth(), height = 6.dp)
        }
        Spacer(Modifier.width(10.dp))
        Text(b.label, color = if (b.unlocked) C.amber else C.muted, style = MaterialTheme.typography.labelSmall.merge(num))
    }
}
