/*
 * Checks the Historique tab: the figures on the curve view, and a press on the curve that reads a
 * value. It also checks the Pesées list, whose detail sheet deletes or reassigns a weighing. Each
 * test seeds three weighings for the active user: 80, 78 and 76 kg, taken 20, 10 and 1 days back.
 * After each UI action the test reads the repository's measurements to confirm that the change
 * reached it.
 */
package corp.bagshitter.balance

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import corp.bagshitter.balance.data.Repo
import corp.bagshitter.balance.data.User
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistoryTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun seeded(): Repo = freshRepo().apply {
        setAutoConnect(false)
        weighing(this, 20, 80.0)
        weighing(this, 10, 78.0, fat = 24.0)
        weighing(this, 1, 76.0, fat = 23.0)
    }

    @Test fun curvesShowTheFiguresOfThePeriodAndAPressOnTheCurveShowsAValue() {
        seeded()
        launch().use {
            rule.tab("Historique")
            // The figures are min 76, max 80 and mean (80 + 78 + 76) / 3 = 78.
            listOf("Min", "Moyenne", "Max", "76,0", "78,0", "80,0").forEach { rule.shows(it) }
            rule.onNodeWithText(" kg · ", substring = true).assertDoesNotExist()
            val hint = rule.onNodeWithText("Glisse le doigt sur la courbe").fetchSemanticsNode().boundsInRoot
            // A press 60 px above the hint's centre lands on the curve and is held without
            // lifting, which brings up the value label with " kg · ". up() releases the press and
            // the label goes away.
            rule.onRoot().performTouchInput { down(Offset(hint.center.x, hint.top - 60f)) }
            rule.waitForIdle()
            rule.onNodeWithText(" kg · ", substring = true).assertExists()
            rule.onRoot().performTouchInput { up() }
            rule.waitForIdle()
            rule.onNodeWithText(" kg · ", substring = true).assertDoesNotExist()
        }
    }

    @Test fun weighingsAreListedAndTheSheetDeletesAfterConfirmation() {
        val repo = seeded()
        launch().use {
            rule.tab("Historique")
            rule.tab("Pesées")
            // Three weighings on three different days.
            rule.shows("3 pesées · 3 jours")
            rule.onNodeWithText("76,0 kg").performClick()
            rule.waitForIdle()
            rule.shows("IMC", substring = true)
            rule.onNodeWithText("Supprimer cette pesée").performClick()
            rule.waitForIdle()
            // The first button only asks for confirmation, so nothing has been deleted yet.
            assertEquals(3, repo.measurements.value.size)
            rule.onNodeWithText("Supprimer").performClick()
            rule.waitForIdle()
            // The 76 kg weighing is gone, and the two that remain keep oldest-first order.
            assertEquals(listOf(80.0, 78.0), repo.measurements.value.map { it.weight })
        }
    }

    @Test fun theSheetMovesAWeighingToAnotherUser() {
        val repo = seeded()
        repo.addUser(User("lea", "Léa", "🐼", 0xFF8B7CF6L, 165, 1995, 1, null))
        launch().use {
            rule.tab("Historique")
            rule.tab("Pesées")
            rule.onNodeWithText("78,0 kg").performClick()
            rule.waitForIdle()
            rule.onNodeWithText("→ Léa").performClick()
            rule.waitForIdle()
            rule.shows("Pesée réattribuée à Léa")
            // The weighing stays in the list; only its userId changes.
            assertEquals("lea", repo.measurements.value.single { it.weight == 78.0 }.userId)
        }
    }
}
