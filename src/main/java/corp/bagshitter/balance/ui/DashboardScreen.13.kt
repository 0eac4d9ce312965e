/*
 * Renders a tappable dashboard card that shows up to three badges, picked from the most recently
 * unlocked ones and then topped up with the locked badges that have the highest progress.
 * Selection happens once per composition from the given list. Each chosen badge gets a slot with a
 * pulsing hexagon and its title. The colour palette and pulse timing depend on the slot index, not
 * on the badge.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.data.Badge

// ─── Badges card — derniers badges débloqués + plus proches avancés ───
@Composable
private fun BadgesCard(
    badges: List<Badge>,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    // Logique de sélection :
    // • Les 3 derniers débloqués (ordre d'affichage = le plus récent en premier)
    // • Puis les non débloqués, triés par progression décroissante
    // Si moins de 3 débloqués, on complète avec les verrouillés les plus avancés
    val recentUnlocked = badges.filter { it.unlocked }
        .takeLast(3)          // les 3 derniers dans l'ordre de la liste
        .reversed()           // plus récent en premier

    // sortedByDescending is stable, so locked badges with equal progress keep their list order.
    // For example, with one unlocked badge A and locked B (0.8) and C (0.3), the display is A, B,
    // C.
    val nextLocked = badges.filter { !it.unlocked }
        .sortedByDescending { it.progress }

    // Si on a moins de 3 débloqués, on complète avec les verrouillés les plus proches
    val display = (recentUnlocked + nextLocked).take(3)

    // These are indexed by slot position, so the first slot is always gold and the second violet,
    // whichever badge lands there.
    val palettes = listOf(
        listOf(Color(0xFFFFD36B), Color(0xFFE08A1E)),
        listOf(Color(0xFFB79CFF), Color(0xFF6D3FE0)),
        listOf(Color(0xFFD9A8FF), Color(0xFF8B3FE0)),
    )

    // The whole card, header included, triggers onTap. The "Voir tout" label has no click handler
    // of its own.
    GlassCard(modifier = modifier, padding = 12.dp, onClick = onTap) {

        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ico.award, null, Modifier.size(18.dp), tint = C.amber)
            Spacer(Modifier.width(6.dp))
            Text(
                "Derniers badges",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            Text(
                "Voir tout ›",
                color = Color(0xFFB9A4FF),
                style = MaterialTheme.typography.labelSmall
            )
        }
        Spacer(Modifier.height(8.dp))

        // Row principale
        Row(
            modifier            = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment     = Alignment.Top,
        ) {
            // An empty badges list gives an empty display and an empty row. Each column has weight
            // 1f, so fewer than three badges share the full width.
            display.forEachIndexed { i, badge ->
                Column(
                    modifier            = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The third argument grows by 300 per slot (1400, 1700, 2000), so each badge
                    // gets a different value and they don't pulse in step.
                    val pulse = rememberPulse(0.95f, 1.05f, 1400 + i * 300)
                    // Since display holds at most three items, i % palettes.size equals i here.
                    // The modulo only matters if more slots or fewer palettes are ever used.
                    HexBadge(
                        emoji     = badge.emoji,
                        modifier  = Modifier.size(48.dp).graphicsLayer { scaleX = pulse; scaleY = pulse },
                        colors    = palettes[i % palettes.size],
                        locked    = !badge.unlocked,
                        emojiSize = 20.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    // Locked badges get muted text. maxLines = 2 keeps long titles from stretching
                    // one column taller than the others.
                    Text(
                        badge.title,
                        style         = MaterialTheme.typography.labelSmall,
                        color         = if (badge.unlocked) C.text else C.muted,
                        lineHeight    = 12.sp,
                        textAlign     = TextAlign.Center,
                        maxLines      = 2,
                    )
                }
            }
        }
    }
}
