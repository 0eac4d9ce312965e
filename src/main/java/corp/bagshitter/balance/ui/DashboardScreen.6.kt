/*
 * Draws a dashboard's top bar as one row: a fixed icon, a title with a time-based greeting that
 * opens a user-switching dropdown, and a round bell button. The composable owns only the menu's
 * open flag. The current user, the user list and the badge flag come from the caller, and user
 * picks and bell taps go back through callbacks rather than being applied here.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.data.User
import java.time.LocalTime

// === APP BAR ===
@Composable
private fun TopHeader(
    user: User, allUsers: List<User>, onUserSelect: (String) -> Unit,
    bellHasBadge: Boolean, onBellClick: () -> Unit, modifier: Modifier
) {
    // remember keeps this flag across recompositions; without it, every recomposition would reset
    // the menu to closed.
    val menuOpen = remember { mutableStateOf(false) }
    // This reads the device's local clock on each recomposition, so the greeting changes only when
    // something else causes a recomposition.
    val hour = LocalTime.now().hour
    // The range is inclusive, so 05:00 and 17:59 give "Bonjour", while 18:00 and 04:59 give
    // "Bonsoir".
    val greeting = if (hour in 5..17) "Bonjour" else "Bonsoir"

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Scale icon
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            Icon(
                Ico.scale,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = C.text
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all width left after the 36dp icon, the spacer and the 48dp
        // bell, which pushes the bell to the right edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Ma Balance Connectée",
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            )
            // Wrapping the row and the menu in one Box makes the DropdownMenu anchor beneath the
            // greeting row.
            Box {
                // The tap toggles the flag, so a second tap on the row closes an open menu.
                Row(
                    modifier = Modifier.clickable { menuOpen.value = !menuOpen.value },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets a long name shrink the text rather than push the 14dp edit
                    // icon out of the row.
                    Text("$greeting ${user.name}, prêt pour le bilan ?",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFD1ADFF), style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.width(6.dp))
                    Icon(imageVector = Ico.edit, contentDescription = null, Modifier.size(14.dp), tint = C.amber)
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                    containerColor = C.sheet
                ) {
                    // The highlight compares ids, not names, so two users with the same name are
                    // still told apart. The callback gets the id, and the menu closes after it
                    // returns.
                    allUsers.forEach { u ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    u.name,
                                    color = if (u.id == user.id) C.lime else C.text,
                                )
                            },
                            onClick = {
                                onUserSelect(u.id)
                                menuOpen.value = false
                            }
                        )
                    }
                }
            }
        }

        // clip comes before background and clickable, so both the fill and the touch ripple stay
        // inside the circle.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0x55101233))
                .border(1.dp, C.stroke, CircleShape)
                .clickable { onBellClick() },
            contentAlignment = Alignment.Center
        ) {
            Icon(Ico.bell, contentDescription = null,
                modifier = Modifier.size(24.dp), tint = C.text)
            // The dot is composed only while the flag is true, so the state from rememberPulse is
            // created and dropped together with it.
            if (bellHasBadge) {
                val pulse = rememberPulse(0.8f, 1.15f, 900)
                // TopEnd alignment plus the padding inset places the dot over the bell's upper
                // right. graphicsLayer scales only the drawn dot by the pulse value on both axes,
                // leaving its 9dp layout size unchanged.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 9.dp, end = 10.dp)
                        .size(9.dp)
                        .graphicsLayer { scaleX = pulse; scaleY = pulse }
                        .clip(CircleShape).background(C.coral)
                )
            }
        }

    }
}
