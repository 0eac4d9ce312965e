/*
 * Drives the launched activity under Robolectric to check the figures the dashboard derives from
 * three seeded weighings and the tab each card opens. Each test seeds the repository before
 * launch, because the activity reads the repository when it starts. The seeding turns auto-connect
 * off so that the start does not go for the scale.
 */
package corp.bagshitter.balance

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import corp.bagshitter.balance.data.Body
import corp.bagshitter.balance.data.Repo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DashboardTest {
    /**
     * An empty rule launches nothing, so each test starts the activity through launch and closes
     * it with use.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /** Moi with a goal of 70 kg, weighed 78 kg ten days ago, 76 kg three days ago and 75 kg today. */
    private fun seeded(): Repo = freshRepo().apply {
        setAutoConnect(false)
        updateUser(users.value.single().copy(goalKg = 70.0, heightCm = 175))
        weighing(this, 10, 78.0, fat = 25.0)
        weighing(this, 3, 76.0)
        weighing(this, 0, 75.0, fat = 23.0)
    }

    @Test fun theDashboardShowsItsCardsForAUserWithWeighings() {
        val repo = seeded()
        launch().use {
            rule.shows("75,0 kg")
            rule.shows("Bodyscore")
            rule.shows("${Body.score(repo.measurements.value.last(), repo.users.value.single())}")
            // 30 days: 75 − 78; goal: 3 of the 8 kg from 78 to 70, so 37 %.
            rule.shows("30 jours")
            rule.shows("-3,0 kg")
            // 3 / 8 is 37.5 %, which is shown as 37 %.
            rule.shows("37 %")
            rule.shows("75,0 / 70,0 kg")
            // The distance left to the goal is 70 − 75 = −5,0. It is written with a minus sign,
            // not the hyphen used in the 30-day change.
            rule.shows("−5,0 kg")
        }
    }

    @Test fun theGoalTrendsStreakAndBadgesCardsOpenTheTabsTheyName() {
        seeded()
        launch().use {
            rule.onNodeWithText("Objectif").performScrollTo().performClick()
            rule.onNodeWithText("Connexion automatique").assertExists()
            // The cards lie below the first screen, hence the scroll before each click. After
            // every card the test goes back to Tableau de bord so that the next card exists again.
            rule.tab("Tableau de bord")
            rule.onNodeWithText("Tendances").performScrollTo().performClick()
            rule.onNodeWithText("Courbes").assertExists()
            rule.tab("Tableau de bord")
            rule.onNodeWithText("Série en cours").performScrollTo().performClick()
            rule.onNodeWithText("Défis du jour").assertExists()
            rule.tab("Tableau de bord")
            rule.onNodeWithText("Derniers badges").performScrollTo().performClick()
            rule.onNodeWithText("Défis du jour").assertExists()
        }
    }
}
