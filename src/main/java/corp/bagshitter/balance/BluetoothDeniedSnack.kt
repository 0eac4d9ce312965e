/*
 * Shows a snackbar explaining that denied Bluetooth permission blocks talking to the scale.
 */
package corp.bagshitter.balance

import androidx.compose.material3.SnackbarHostState

private suspend fun bluetoothDeniedSnack(snack: SnackbarHostState) {
    snack.showSnackbar("Permission Bluetooth refusée : impossible de parler à la balance")
}
