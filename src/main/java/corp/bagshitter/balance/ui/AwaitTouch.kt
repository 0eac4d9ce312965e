package corp.bagshitter.balance.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Holds the x position of [offset] in [touchX] until the press is released. */
internal suspend fun PressGestureScope.awaitTouch(
    touchX: MutableState<Float?>,
    offset: Offset,
) {
    touchX.value = offset.x
    // Returns on both release and cancellation, so touchX is cleared either way.
    tryAwaitRelease()
    touchX.value = null
}
