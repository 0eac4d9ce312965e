/*
 * Builds the Compose items of a user switch menu; every item closes the menu through the shared
 * menuOpen state, and only the hint selects no one.
 */
package corp.bagshitter.balance.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import corp.bagshitter.balance.data.User

// Content of the header's user switch menu: one item per user, plus a hint when there is no one else.
@Composable
private fun ColumnScope.DropdownMenuContent(
    users: List<User>,
    currentUser: User,
    onUserSelected: (userId: String) -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // The current user gets an item too, and closing happens before onUserSelected, even for the
    // same user.
    users.forEach { user ->
        DropdownMenuItem(
            text = { UserItemText(user, currentUser) },
            onClick = { menuOpen.value = false; onUserSelected(user.id) },
        )
    }
    // Only a list of exactly one user gets the hint; an empty list shows neither items nor hint.
    if (users.size == 1) {
        DropdownMenuItem(
            text = {
                Text(
                    "No other users yet",
                    color = C.text,
                    modifier = Modifier.padding(10.dp)
                )
            },
            onClick = { menuOpen.value = false },
        )
    }
}

// The current user is shown in their own colour.
@Composable
private fun UserItemText(user: User, currentUser: User) {
    // The match is by id, not object identity.
    Text(
        text = "${user.emoji}  ${user.name}",
        color = if (user.id == currentUser.id) Color(user.color) else C.text,
    )
}
