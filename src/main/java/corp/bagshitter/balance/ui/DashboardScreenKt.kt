/*
 * Builds the notification list in the dashboard bottom sheet from the remaining challenge count,
 * water count, latest measurement and unlocked badges. Each row's click handler writes false into
 * the caller-owned sheetOpen state, so the caller controls whether the sheet shows. Badge rows
 * come from the last two unlocked badges in list order, and none appear when gamification is null.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.data.Gamification
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.User

// Notifications column of the dashboard bottom sheet, with its challenge, water, weigh-in and badge rows.
// Each row closes the sheet; all but the weigh-in row also open tab 2.
@Composable
private fun ColumnScope.DashboardBottomSheet(
    remainingChallenges: Int,
    onChallengeClick: (Int) -> Unit,
    waterCount: Int,
    user: User,
    measurement: Measurement?,
    gamification: Gamification?,
    sheetOpen: MutableState<Boolean>,
    nowState: MutableLongState,
) {
    // The horizontal padding of 22dp applies first, then the 30dp bottom padding, with 12dp
    // between rows.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp).padding(bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Notifications", style = MaterialTheme.typography.titleLarge)
        // Only values above zero count as remaining. For example, 1 gives "Encore 1 défi du jour"
        // and 3 adds the plural "s"; 0 or less shows the finished text.
        NotifRow(
            icon = "🎯",
            text = if (remainingChallenges > 0) "Encore $remainingChallenges défi${if (remainingChallenges > 1) "s" else ""} du jour" else "Défis du jour terminés ⭐",
            onClick = { sheetOpen.value = false; onChallengeClick(2) },
        )
        // The count is not capped, so 9 glasses against a goal of 8 reads "9 / 8 verres".
        NotifRow(
            icon = "💧",
            text = "Hydratation : $waterCount / ${user.waterGoal} verres",
            onClick = { sheetOpen.value = false; onChallengeClick(2) },
        )
        // A null measurement shows the prompt. Otherwise dayLabel gets the measurement time and
        // the current time read from nowState, so this row recomposes when nowState changes.
        NotifRow(
            icon = "⚖️",
            text = measurement?.let { "Dernière pesée : ${dayLabel(it.time, nowState.longValue)}" } ?: "Pas encore de pesée — monte sur la balance",
            onClick = { sheetOpen.value = false },
        )
        // Deux derniers badges débloqués
        gamification?.badges?.filter { it.unlocked }?.takeLast(2)?.forEach { badge ->
            NotifRow(
                icon = badge.emoji,
                text = "Badge obtenu : ${badge.title}",
                onClick = { sheetOpen.value = false; onChallengeClick(2) },
            )
        }
    }
}
