package corp.bagshitter.balance.data

/** A milestone badge with its progress. */
data class Badge(
    val id: String, val emoji: String, val title: String,
    val desc: String, val progress: Double,   // unlocked at 1.0
    val label: String,
) { val unlocked: Boolean get() = progress >= 1.0 }
