package corp.bagshitter.balance

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.Repo
import java.time.LocalDate
import java.time.ZoneId

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Forgets the JVM-wide Repo, as a new process would, and returns the one read from disk. */
fun freshRepo(): Repo {
    Repo::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return Repo.get(app)
}

fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** A weighing [daysAgo] days back at noon, for the active user. */
fun weighing(repo: Repo, daysAgo: Long, kg: Double, fat: Double = 0.0, userId: String = repo.activeUserId.value!!): Measurement {
    val t = LocalDate.now().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    return Measurement(t, userId, t, kg, fat, if (fat > 0) 55.0 else 0.0, if (fat > 0) 38.0 else 0.0, if (fat > 0) 3.0 else 0.0, if (fat > 0) 1650.0 else 0.0)
        .also { repo.addMeasurement(it) }
}

fun ComposeTestRule.tab(label: String): SemanticsNodeInteraction =
    onNodeWithText(label).performClick().also { waitForIdle() }

/** Passes when at least one node shows [text]. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) {
    onAllNodesWithText(text, substring).onFirst().assertExists()
}
