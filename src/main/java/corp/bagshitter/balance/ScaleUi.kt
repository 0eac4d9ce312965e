package corp.bagshitter.balance

/** Live BLE/measuring state for the screen. */
data class ScaleUi(
    val running: Boolean = false,
    val connected: Boolean = false,
    val status: String = "Prêt",
    val liveKg: Double? = null,
    val stable: Boolean = false,
    val liveAt: Long = 0L,
)
