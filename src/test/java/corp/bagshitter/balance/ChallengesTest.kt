package corp.bagshitter.balance

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import corp.bagshitter.balance.data.ChallengeKind
import corp.bagshitter.balance.data.Challenges
import corp.bagshitter.balance.data.DailyChallenge
import corp.bagshitter.balance.data.Repo
import corp.bagshitter.balance.data.User
import corp.bagshitter.balance.data.key
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChallengesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val today = LocalDate.now()

    /** Makes active a user whose draw of the day fits [fits], and returns the repo. */
    private fun userWhoseDay(fits: (List<DailyChallenge>) -> Boolean): Repo = freshRepo().apply {
        setAutoConnect(false)
        val id = generateSequence(0) { it + 1 }.map { "u$it" }.first { fits(Challenges.forDay(it, today)) }
        addUser(User(id, "Zoé", "🦊", 0xFF3DDC97L, 168, 1990, 1, null))
        setActive(id)
        weighing(this, 0, 62.0)
    }

    private fun Repo.done() = log(activeUserId.value!!).daily[today.key()].orEmpty()

    private fun open(c: DailyChallenge) {
        rule.onNodeWithText(c.title).performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test fun checkChallengesToggleAndNonePendsOnceAllThreeAreDone() {
        val repo = userWhoseDay { day -> day.all { it.kind == ChallengeKind.CHECK } }
        val day = Challenges.forDay(repo.activeUserId.value!!, today)
        launch().use {
            rule.shows("Il te reste 3 défis aujourd'hui, ça prend 2 minutes.")
            rule.tab("Défis")
            open(day[0])
            assertEquals(setOf(day[0].id), repo.done())
            open(day[0])
            assertEquals(emptySet<String>(), repo.done())
            day.forEach { open(it) }
            assertEquals(day.map { it.id }.toSet(), repo.done())
            rule.shows("3/3")
            rule.tab("Tableau de bord")
            rule.onNodeWithText("Il te reste", substring = true).assertDoesNotExist()
            rule.shows("Bien joué Zoé ! ✨")
        }
    }

    @Test fun aTimerChallengeCountsDownAndCompletes() {
        val repo = userWhoseDay { day -> day.any { it.id == "wallsit" } }
        val timer = Challenges.byId("wallsit")!!
        launch().use {
            rule.tab("Défis")
            open(timer)
            rule.shows("0:30")
            rule.mainClock.advanceTimeBy(10_000)
            rule.shows("0:20")
            assertTrue(repo.done().isEmpty())
            rule.mainClock.advanceTimeBy(21_000)
            assertEquals(setOf("wallsit"), repo.done())
        }
    }

    @Test fun theBreathChallengeRunsItsPhasesAndCompletes() {
        val repo = userWhoseDay { day -> day.any { it.kind == ChallengeKind.BREATH } }
        launch().use {
            rule.tab("Défis")
            // Held, or waiting for idle would play the animations through.
            rule.mainClock.autoAdvance = false
            rule.onNodeWithText(Challenges.byId("breath")!!.title).performScrollTo().performClick()
            rule.mainClock.advanceTimeBy(500)
            rule.shows("Inspire…")
            rule.mainClock.advanceTimeBy(4_000)
            rule.shows("Retiens…")
            rule.mainClock.advanceTimeBy(4_000)
            rule.shows("Expire…")
            // The cycle's deadline is on the wall clock: cycles go on until 60 s have really passed.
            val end = System.currentTimeMillis() + 75_000
            while ("breath" !in repo.done() && System.currentTimeMillis() < end) {
                Thread.sleep(2_000)
                rule.mainClock.advanceTimeBy(14_000)
            }
            assertEquals(setOf("breath"), repo.done())
        }
    }

    @Test fun waterGlassesGoUpAndDownAndStopAtZero() {
        val repo = freshRepo().apply { setAutoConnect(false) }
        launch().use {
            rule.tab("Défis")
            rule.onNodeWithText("Badges").performScrollTo()
            val card = rule.onNodeWithText("Hydratation").fetchSemanticsNode().boundsInRoot
            val (minus, plus) = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
                .filter { it.boundsInRoot.center.y in card.top - 60f..card.bottom + 60f && it.boundsInRoot.left > card.right }
                .sortedBy { it.boundsInRoot.left }.map { node -> rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }) }
            plus.performClick(); plus.performClick()
            rule.shows("2 / 8 verres")
            repeat(3) { minus.performClick() }
            rule.shows("0 / 8 verres")
            assertEquals(0, repo.log(repo.activeUserId.value!!).water[today.key()])
        }
    }

    @Test fun theLevelAndABadgeProgressAfterAWeighing() {
        val repo = freshRepo().apply { setAutoConnect(false) }
        launch().use {
            rule.tab("Défis")
            rule.shows("Niveau 1")
            assertEquals(0, rule.onAllNodesWithText("1/1").fetchSemanticsNodes().size)
            weighing(repo, 0, 70.0)
            rule.waitForIdle()
            rule.shows("Niveau 2")
            rule.shows("1/1")
        }
    }
}
