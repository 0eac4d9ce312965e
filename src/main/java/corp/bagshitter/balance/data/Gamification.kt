/*
 * Immutable holder of XP, level, progress to next level, two streak counters and badges.
 */
package corp.bagshitter.balance.data

data class Gamification(
        val xp: Int,
        val level: Int,
        val levelProgress: Double,
        val xpToNext: Int,
        val streak: Int,
        val weighStreak: Int,
        val badges: List<Badge>,
)
