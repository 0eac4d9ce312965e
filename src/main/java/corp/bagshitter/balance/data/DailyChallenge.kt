package corp.bagshitter.balance.data

/**
 * Un défi du catalogue quotidien.
 */
data class DailyChallenge(
    val id: String,
    val emoji: String,
    val title: String,
    val hint: String,
    val kind: ChallengeKind = ChallengeKind.CHECK,
    val seconds: Int = 0,
)
