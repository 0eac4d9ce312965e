/*
 * Renders the weigh-in history list and a bottom sheet with the details of one weigh-in.
 * HistoryScreen builds an activity card from weigh-in dates and the challenge log, then lists the
 * measurements under month headers. Each row is a HistoryRow that receives its predecessor in ms
 * so it can show a weight delta. Tapping a row passes the measurement to onOpen. MeasurementSheet
 * shows body metrics and reports deletion and reassignment through its callbacks, with deletion
 * gated by a confirmation dialog held in local state.
 */
package corp.bagshitter.balance.ui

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.data.Body
import corp.bagshitter.balance.data.ChallengeLog
import corp.bagshitter.balance.data.Challenges
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.User
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

// ---------- Historique ----------

@Composable
fun HistoryScreen(user: User, ms: List<Measurement>, log: ChallengeLog, onOpen: (Measurement) -> Unit) {
    // Groups by a capitalised French "month year" label over the reversed list. groupBy keeps the
    // order in which each label first appears, so sections come out in the reverse of ms order.
    // Every group is non-empty, so the header average below is never NaN.
    val grouped: Map<String, List<Measurement>> = ms.reversed().groupBy { m ->
        SimpleDateFormat("MMMM yyyy", Locale.FRANCE).format(Date(m.time))
            .replaceFirstChar { it.uppercase() }
    }
    // Activité = pesées + défis validés.
    val dayCounts = run {
        // Activity level per calendar day, built from two sources and later capped.
        val m = mutableMapOf<LocalDate, Int>()
        // Each weigh-in adds 2, so two weigh-ins on one day already reach 4 before the cap.
        ms.forEach { m[it.date] = (m[it.date] ?: 0) + 2 }          // pesée = 2 paliers
        // Log keys that do not parse as ISO dates are skipped silently by runCatching instead of
        // throwing. Each day's challenge set adds at most 2, so 5 completed challenges count as 2.
        log.daily.forEach { (k, set) ->                              // défis du jour, au plus 2 paliers
            runCatching { LocalDate.parse(k) }.getOrNull()?.let { d ->
                m[d] = (m[d] ?: 0) + set.size.coerceAtMost(2)
            }
        }
        // Caps every day at 3. For example, one weigh-in (2) plus three challenges (min(3, 2) = 2)
        // gives 4, which becomes 3. A day with only one challenge stays at 1.
        m.mapValues { it.value.coerceAtMost(3) }
    }
    // Maps each id to its position in the original, non-reversed ms. If ids repeat, associate
    // keeps the last index.
    val indexById = ms.withIndex().associate { (i, m) -> m.id to i }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Spacer(Modifier.height(4.dp)) }
        item {
            GlassCard(Modifier.fillMaxWidth().appear(1)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Activité", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Shows the total weigh-in count next to the number of distinct dates, so
                    // several weigh-ins on one day count once in the second figure.
                    Text("${ms.size} pesées · ${ms.map { it.date }.toSet().size} jours",
                        color = C.muted, style = MaterialTheme.typography.labelMedium)
                }
                Spacer(Modifier.height(12.dp))
                Heatmap(dayCounts, 18, Modifier.fillMaxWidth().height(118.dp))
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("moins", color = C.muted, style = MaterialTheme.typography.labelSmall)
                    // Four legend swatches, one for each value from 0 to 3 that dayCounts can hold
                    // after the cap.
                    listOf(Color(0x10FFFFFF), C.mint.copy(.35f), C.mint.copy(.6f), C.mint).forEach {
                        Box(Modifier.padding(horizontal = 2.dp).size(10.dp).clip(RoundedCornerShape(3.dp)).background(it))
                    }
                    Text("plus", color = C.muted, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.weight(1f))
                    // Receives the set of distinct weigh-in dates and today's date. Challenges
                    // alone do not feed this figure.
                    val streak = Challenges.streakEnding(ms.map { it.date }.toSet(), LocalDate.now())
                    Text("$streak j de pesée de suite", color = C.mint, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // The activity card above is still drawn when ms is empty. Only this hint is added.
        if (ms.isEmpty()) item { EmptyHint("Aucune pesée. L'historique se construit au fil des jours.") }

        grouped.forEach { (label, group) ->
            item(key = "h$label") {
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    Text("moy. ${fmt(group.map { it.weight }.average())} kg", color = C.muted,
                        style = MaterialTheme.typography.labelMedium.merge(num))
                }
            }
            items(group, key = { it.id }) { m ->
                // position globale dans ms : animation et delta avec la pesée précédente
                val i = indexById[m.id] ?: 0
                // The appear slot cycles through 2 to 11, so long lists reuse the same ten delays.
                // Slot 1 belongs to the activity card.
                Box(Modifier.appear((i % 10) + 2)) {
                    // The previous measurement is the one just before in ms order, not in display
                    // order. For i = 0, getOrNull(-1) returns null, so the oldest entry shows no
                    // delta.
                    HistoryRow(user, m, ms.getOrNull(i - 1),
                        Modifier.padding(bottom = 0.dp)) { onOpen(m) }
                }
            }
        }
        item { Spacer(Modifier.height(12.dp)) }
    }
}

@Composable
private fun HistoryRow(user: User, m: Measurement, prev: Measurement?, modifier: Modifier, onClick: () -> Unit) {
    // The clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(C.surface).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed width keeps the weight column aligned from row to row.
        Column(Modifier.width(64.dp)) {
            Text(SimpleDateFormat("EEE d", Locale.FRANCE).format(Date(m.time)),
                style = MaterialTheme.typography.labelMedium, color = C.text)
            Text(SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(m.time)),
                style = MaterialTheme.typography.labelSmall, color = C.muted)
        }
        Column(Modifier.weight(1f)) {
            Text("${fmt(m.weight)} kg", style = MaterialTheme.typography.titleMedium.merge(num))
            val extra = buildString {
                // BMI is always shown. Fat and muscle are appended only when greater than zero,
                // because zero means that value was not measured.
                append("IMC ").append(fmt(Body.bmi(m.weight, user.heightCm)))
                if (m.fat > 0) append(" · graisse ").append(fmt(m.fat)).append(" %")
                if (m.muscle > 0) append(" · muscle ").append(fmt(m.muscle)).append(" %")
            }
            // Kept to one line so the row height stays constant even when all three values are
            // present.
            Text(extra, color = C.muted, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
        // A positive difference means weight went up, for example 73.0 − 72.4 = 0.6. The chip is
        // omitted entirely when there is no predecessor.
        prev?.let { DeltaChip(m.weight - it.weight, lowerIsBetter = goalLowerIsBetter(user, m)) }
    }
}

// ---------- Feuille fiche pesée ----------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasurementSheet(
    m: Measurement,
    owner: User,
    users: List<User>,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    onReassign: (User) -> Unit,
) {
    // Confirmation flag for deletion. It lives in this composable, so it resets if the sheet
    // leaves composition.
    var confirmDelete by remember { mutableStateOf(false) }
    // The built-in drag handle is turned off, and a handle bar is drawn manually as the first
    // child below.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.sheet, dragHandle = null) {
        Column(
            Modifier.fillMaxWidth().verticalScrollable().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(Modifier.align(Alignment.CenterHorizontally).size(width = 40.dp, height = 4.dp)
                .clip(CircleShape).background(C.stroke))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(owner, size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(SimpleDateFormat("EEEE d MMMM yyyy · HH:mm", Locale.FRANCE)
                        .format(Date(m.time)).replaceFirstChar { it.uppercase() },
                        color = C.muted, style = MaterialTheme.typography.labelMedium)
                    Row(verticalAlignment = Alignment.Bottom) {
                        AnimatedNumber(m.weight, 1, MaterialTheme.typography.headlineMedium)
                        Text(" kg", color = C.muted, modifier = Modifier.padding(bottom = 4.dp))
                    }
                }
            }

            // BMI is computed from the owner's height, so reassigning a weigh-in changes the BMI
            // shown.
            val bmi = Body.bmi(m.weight, owner.heightCm)
            Text("IMC ${fmt(bmi)} · ${Body.bmiBand(bmi).label}", style = MaterialTheme.typography.titleMedium)
            BandGauge(bmi, Body.BMI_BANDS)

            // Without composition data, only the BMI section and a note are shown.
            if (m.hasComposition) {
                if (m.fat > 0) {
                    Text("Graisse ${fmt(m.fat)} % · ${Body.fatBand(m.fat, owner.gender).label}",
                        style = MaterialTheme.typography.titleMedium)
                    BandGauge(m.fat, Body.fatBands(owner.gender))
                }
                // grille de petites cartes stat
                val stats = buildList {
                    if (m.muscle > 0) add("💪 Muscle" to "${fmt(m.muscle)} %")
                    if (m.water > 0) add("💧 Eau" to "${fmt(m.water)} %")
                    if (m.bone > 0) add("🦴 Os" to "${fmt(m.bone)} kg")
                    if (m.bmr > 0) add("⚡ Métabolisme" to "${fmt(m.bmr, 0)} kcal")
                    if (m.fat > 0) {
                        // Lean and fat mass split the total weight by fat percent. For example, 80
                        // kg at 25 % gives 60 kg lean and 20 kg fat.
                        add("🧬 Masse maigre" to "${fmt(m.weight * (1 - m.fat / 100.0))} kg")
                        add("🍩 Masse grasse" to "${fmt(m.weight * m.fat / 100.0)} kg")
                    }
                }
                // Tiles are laid out two per row. With an odd count, the last tile has weight 1
                // alone in its row and fills the full width.
                stats.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { (label, value) -> StatTile(label, value, modifier = Modifier.weight(1f)) }
                    }
                }
                // The line is drawn only when a metabolic age is returned. A null result leaves it
                // out.
                Body.metabolicAge(m, owner)?.let { ma ->
                    Text("⏳ Âge métabolique estimé : $ma ans (toi : ${owner.age})",
                        color = C.muted, style = MaterialTheme.typography.labelMedium)
                }
            } else {
                Text("Pesée sans analyse corporelle (chaussures ou chaussettes).",
                    color = C.muted, style = MaterialTheme.typography.labelMedium)
            }

            // réassigner la pesée à un autre membre
            val others = users.filter { it.id != owner.id }
            if (others.isNotEmpty()) {
                Text("Ce n'était pas ${owner.name} ?", color = C.muted, style = MaterialTheme.typography.labelMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    others.forEach { o ->
                        Row(
                            Modifier.clip(RoundedCornerShape(50)).background(C.surface2)
                                .clickable { onReassign(o) }.padding(end = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(o, size = 32.dp)
                            Spacer(Modifier.width(6.dp))
                            Text("→ ${o.name}", style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(C.coral.copy(alpha = .12f)).clickable { confirmDelete = true }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ico.trash, null, Modifier.size(18.dp), tint = C.coral)
                Spacer(Modifier.width(8.dp)); Text("Supprimer cette pesée", color = C.coral)
            }
            Spacer(Modifier.height(12.dp))
        }
    }
    // The dialog sits outside the sheet's content, so it opens on top of the sheet while the sheet
    // stays open.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Supprimer", color = C.coral) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler") } },
            title = { Text("Supprimer cette pesée ?") },
            text = { Text("Cette action est définitive.") },
            containerColor = C.surface2,
        )
    }
}
