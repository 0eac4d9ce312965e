/*
 * Shows a snackbar saying a weighing was assigned to the given user.
 */
package corp.bagshitter.balance

import androidx.compose.material3.SnackbarHostState
import corp.bagshitter.balance.data.User

private suspend fun assignedSnack(snack: SnackbarHostState, user: User) {
    snack.showSnackbar("Pesée attribuée à ${user.name}")
}
