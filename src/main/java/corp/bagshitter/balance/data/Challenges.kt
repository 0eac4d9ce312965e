/*
 * Draws three daily challenges per user and date from a fixed pool with a seeded generator, and
 * turns a user's measurements and challenge log into XP, a level, streaks and badges. compute
 * keeps only the user's measurements and re-runs forDay for each logged date, so only challenges
 * drawn that day count. The weigh-in, challenge and water day counts feed both the base XP and
 * each badge's progress. Badges counted as unlocked then add XP, and the resulting level sets the
 * last badge, so that badge is built after the XP total.
 */
package corp.bagshitter.balance.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Défis quotidiens (par utilisateur, tirés au sort chaque jour) + gamification
 * (XP, niveau, séries, badges).
 */
object Challenges {

    /**
     * XP per badge counted as unlocked. The values below are per weigh-in day, per valid
     * challenge, per day with three valid challenges, and per day reaching the water goal.
     */
    private const val XP_BADGE = 50
    private const val XP_DAILY = 15
    private const val XP_PERFECT_DAY = 25
    private const val XP_WATER = 15
    private const val XP_WEIGH = 20

    /**
     * forDay shuffles this list, so reordering or adding entries changes every past draw and
     * therefore which logged challenges compute still accepts.
     */
    val POOL = listOf(
        DailyChallenge("breath", "🌬️", "1 min de respiration", "Respiration guidée 4-4-6", ChallengeKind.BREATH, 60),
        DailyChallenge("plank", "💪", "Gainage 45 s", "Chrono intégré", ChallengeKind.TIMER, 45),
        DailyChallenge("squats", "🦵", "20 squats", "Dos droit, on descend doucement"),
        DailyChallenge("walk", "🚶", "Marcher 15 minutes", "Une petite boucle dehors"),
        DailyChallenge("stairs", "🪜", "Prendre les escaliers", "Oublie l'ascenseur aujourd'hui"),
        DailyChallenge("fruits", "🍎", "5 fruits & légumes", "Varie les couleurs"),
        DailyChallenge("nosugar", "🥤", "Zéro boisson sucrée", "Eau, thé, café sans sucre"),
        DailyChallenge("sleep", "😴", "Au lit avant 23 h", "Ton corps te remerciera"),
        DailyChallenge("stretch", "🧘", "5 min d'étirements", "Nuque, épaules, dos", ChallengeKind.TIMER, 300),
        DailyChallenge("pushups", "🙌", "10 pompes", "Sur les genoux, ça compte aussi"),
        DailyChallenge("screen", "📵", "1 h sans écran", "Avant de dormir, idéalement"),
        DailyChallenge("veggie", "🥗", "Un repas végétarien", "Légumineuses, œufs, fromage…"),
        DailyChallenge("dance", "💃", "Danser sur 2 chansons", "Personne ne regarde"),
        DailyChallenge("sun", "☀️", "10 min dehors", "Lumière naturelle = meilleur sommeil"),
        DailyChallenge("posture", "🪑", "Se lever toutes les heures", "Bouge 2 minutes à chaque fois"),
        DailyChallenge("wallsit", "🧱", "Chaise contre le mur 30 s", "Chrono intégré", ChallengeKind.TIMER, 30),
    )

    /**
     * Linear search by id; returns null for an unknown id.
     */
    fun byId(id: String): DailyChallenge? = POOL.find { it.id == id }

    /** 3 défis du jour, stables (déterministes) pour cet utilisateur ce jour-là. */
    fun forDay(userId: String, date: LocalDate): List<DailyChallenge> {
        // The seed depends only on the date and the userId hash, so one user gets the same three
        // picks for a date on every call while POOL is unchanged.
        val rng = Random(date.toEpochDay() * 7919 + userId.hashCode())
        return POOL.shuffled(rng).take(3)
    }

    // ---------- Gamification ----------

    /** XP requis pour atteindre un niveau : xp(n) = 60·(n−1)². */
    private fun xpFor(level: Int): Int = 60 * (level - 1) * (level - 1)

    fun compute(
        u: User,
        all: List<Measurement>,
        log: ChallengeLog,
        today: LocalDate = LocalDate.now(),
    ): Gamification {
        // first and last below follow the order of this list, not the dates.
        val ms = all.filter { it.userId == u.id }
        // Several weigh-ins on one date collapse to one day, so weigh-in XP is earned once per
        // date.
        val weighDays = ms.map { it.date }.toSortedSet()
        // Ne garde que les défis qui faisaient partie du tirage de ce jour-là
        val challengeDays = log.daily.mapNotNull { (k, ids) ->
            val d = runCatching { LocalDate.parse(k) }.getOrNull() ?: return@mapNotNull null
            // Log keys that fail to parse as dates were dropped above; ids outside this re-drawn
            // set are dropped here.
            val valid = forDay(u.id, d).map { it.id }.toSet()
            d to ids.intersect(valid)
        }.filter { it.second.isNotEmpty() }.toMap()
        // Only dates whose logged amount reaches the user's water goal count.
        val waterDays = log.water.filterValues { it >= u.waterGoal }.keys
            .mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
            .toSet()

        val allActiveDays = (weighDays + challengeDays.keys + waterDays).toSortedSet()
        val streak = streakEnding(allActiveDays, today)
        // Unlike streak, which uses any activity, the best streak counts weigh-in days only.
        val bestStreak = bestStreak(weighDays)

        // Journées où les 3 défis du tirage du jour sont cochés
        val perfectDays = challengeDays.count { it.value.size >= 3 }
        // Counts raw log entries, so "breath" counts even on a day it was not drawn.
        val breathDone = log.daily.values.count { it.contains("breath") }
        // Example: 2 weigh-in days, one day with 3 valid challenges, 1 water day gives 40 + 45 +
        // 25 + 15 = 125 XP.
        val challengesDone = challengeDays.values.sumOf { it.size }

        // XP hors badges
        val xp = weighDays.size * XP_WEIGH + challengesDone * XP_DAILY + perfectDays * XP_PERFECT_DAY +
            waterDays.size * XP_WATER

        // Valeurs pour les badges
        val first = ms.firstOrNull()
        val last = ms.lastOrNull()
        // Positive means movement toward the goal. Start 80, goal 75, last 78 gives (78 − 80) × −1
        // = 2. Without a goal the multiplier is −1, so loss counts.
        val gained = if (first != null && last != null)
            (last.weight - first.weight) * (if ((u.goalKg ?: first.weight) > first.weight) 1 else -1)
        else 0.0
        // Distance from the starting weight to the goal; 0 without a goal, which keeps the goal
        // badge at 0.
        val toGoal = if (first != null && u.goalKg != null) abs(u.goalKg - first.weight) else 0.0

        val bmi = last?.let { Body.bmi(it.weight, u.heightCm) }

        val barefoot = ms.count { it.hasComposition }

        // Progress values are ratios that badge() clamps. For pct5 with start 80, the target is 4
        // kg, so gained 2 gives 0.5.
        val badges = mutableListOf(
            badge("first", "👣", "Premier pas", "Faire ta première pesée", ms.size.toDouble() / 1, "${ms.size.coerceAtMost(1)}/1"),
            badge("barefoot", "🦶", "Pieds nus", "Obtenir une analyse corporelle complète", barefoot.toDouble(), "${barefoot.coerceAtMost(1)}/1"),
            badge("streak3", "🔥", "Sur la lancée", "3 jours de pesée d'affilée", bestStreak.toDouble() / 3, "${bestStreak.coerceAtMost(3)}/3"),
            badge("streak7", "🗓️", "Semaine parfaite", "7 jours de pesée d'affilée", bestStreak.toDouble() / 7, "${bestStreak.coerceAtMost(7)}/7"),
            badge("w10", "📈", "Régulier", "10 pesées", ms.size.toDouble() / 10, "${ms.size.coerceAtMost(10)}/10"),
            badge("w50", "🏅", "Assidu", "50 pesées", ms.size.toDouble() / 50, "${ms.size.coerceAtMost(50)}/50"),
            badge("kg1", "🎯", "Premier kilo", "1 kg dans la direction de ton objectif", gained / 1.0,
                "%.1f/1 kg".format(gained.coerceAtLeast(0.0).coerceAtMost(1.0))),
            badge("pct5", "🚀", "−5 %", "5 % de ton poids de départ vers l'objectif",
                if (first != null) gained / (first.weight * 0.05) else 0.0,
                if (first != null) "%.1f/%.1f kg".format(gained.coerceAtLeast(0.0), first.weight * 0.05) else "—"),
            badge("goal", "🏆", "Objectif atteint", "Atteindre ton poids cible",
                if (toGoal > 0) gained / toGoal else 0.0,
                if (u.goalKg != null) "%.0f %%".format(((if (toGoal > 0) gained / toGoal else 0.0).coerceIn(0.0, 1.0)) * 100) else "Définis un objectif"),
            badge("healthy", "💚", "Zone verte", "IMC entre 18,5 et 25",
                if (bmi != null && bmi in 18.5..25.0) 1.0 else 0.0,
                if (bmi != null) "IMC %.1f".format(bmi) else "—"),
            badge("hydra", "💧", "Bien hydraté", "Objectif d'eau atteint 7 jours",
                waterDays.size.toDouble() / 7, "${waterDays.size.coerceAtMost(7)}/7"),
            badge("perfect", "⭐", "Journée parfaite", "Les 3 défis du jour réussis",
                perfectDays.toDouble() / 1, "${perfectDays.coerceAtMost(1)}/1"),
            badge("zen", "🧘", "Zen", "5 séances de respiration", breathDone.toDouble() / 5, "${breathDone.coerceAtMost(5)}/5"),
            badge("streak30", "🌋", "Inarrêtable", "30 jours d'activité d'affilée",
                streak.toDouble() / 30, "${streak.coerceAtMost(30)}/30"),
        )

        val totalXp = xp + badges.count { it.unlocked } * XP_BADGE
        // This inverts xpFor. 125 XP gives sqrt(2.08) ≈ 1.44, so level 2. That level spans 60 to
        // 240 XP, so progress is 65/180 ≈ 0.36 and 115 XP remain.
        val level = sqrt(totalXp / 60.0).toInt() + 1
        val curXp = xpFor(level); val nextXp = xpFor(level + 1)
        // Reaches full progress at level 5. It is added after totalXp, so it never adds XP itself.
        val maxBadge = badge("lvl5", "👑", "Niveau 5", "Atteindre le niveau 5",
            (level - 1) / 4.0, "Niv. ${level.coerceAtMost(5)}/5")
        badges += maxBadge

        return Gamification(
            xp = totalXp,
            level = level,
            levelProgress = ((totalXp - curXp).toDouble() / (nextXp - curXp)).coerceIn(0.0, 1.0),
            xpToNext = nextXp - totalXp,
            streak = streak,
            weighStreak = streakEnding(weighDays, today),
            badges = badges,
        )
    }

    /**
     * Clamps progress to 0–1, so negative gained shows as 0.
     */
    private fun badge(id: String, emoji: String, title: String, desc: String, progress: Double, label: String) =
        Badge(id, emoji, title, desc, progress.coerceIn(0.0, 1.0), label)

    fun streakEnding(days: Set<LocalDate>, today: LocalDate): Int {
        // If today has no activity yet, counting starts at yesterday, so an unfinished day does
        // not reset the streak. With activity on the two previous days only, the result is 2.
        val start = if (today in days) today else today.minusDays(1)
        var d = start; var n = 0
        while (d in days) { n++; d = d.minusDays(1) }
        return n
    }

    /**
     * Length of the longest run of consecutive dates; 0 for an empty set.
     */
    private fun bestStreak(days: Set<LocalDate>): Int {
        var best = 0; var cur = 0; var prev: LocalDate? = null
        for (d in days.sorted()) {
            // A one-day gap continues the run; any larger gap restarts it at 1. For example, Jan
            // 1, 2, 4 gives runs 1, 2, 1.
            cur = if (prev != null && ChronoUnit.DAYS.between(prev, d) == 1L) cur + 1 else 1
            best = max(best, cur); prev = d
        }
        return best
    }
}
