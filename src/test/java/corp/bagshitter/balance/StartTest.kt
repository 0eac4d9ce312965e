/*
 * Checks the state that start-up leaves on disk. The first run creates the user Moi and saves it
 * in danke_balance.json. An unreadable file is set aside and Moi is made again. A v1 profile in
 * shared preferences is migrated on the first run only. freshRepo stands in for a restart,
 * rereading the file each time it is called.
 */
package corp.bagshitter.balance

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun firstRunOpensTheDashboardOfMoiAndASecondStartReadsItBack() {
        val repo = freshRepo()
        launch().use {
            rule.onNodeWithText("Moi, prêt pour le bilan ?", substring = true).assertExists()
            listOf("Tableau de bord", "Historique", "Défis", "Profil").forEach { rule.onNodeWithText(it).assertExists() }
        }
        val id = repo.users.value.single().id
        // The new user's id is in the saved file, and a restart reads the same id back.
        assertTrue(File(app.filesDir, "danke_balance.json").readText().contains(id))
        val again = freshRepo()
        assertEquals(id, again.users.value.single().id)
        launch().use { rule.onNodeWithText("Moi, prêt pour le bilan ?", substring = true).assertExists() }
    }

    @Test fun aCorruptFileIsKeptAsideAndMoiIsCreatedAgain() {
        freshRepo()
        File(app.filesDir, "danke_balance.json").writeText("{ pas du json")
        val repo = freshRepo()
        // The unreadable text is kept unchanged in danke_balance.broken.json.
        assertEquals("{ pas du json", File(app.filesDir, "danke_balance.broken.json").readText())
        assertEquals(listOf("Moi"), repo.users.value.map { it.name })
    }

    @Test fun theV1ProfileAndHistoryAreMigratedOnTheFirstRunOnly() {
        app.getSharedPreferences("balance", Context.MODE_PRIVATE).edit()
            .putInt("height", 182).putInt("age", 40).putInt("gender", 1)
            .putString("history", "[{\"t\":1000,\"w\":81.2,\"f\":21.5},{\"t\":2000,\"w\":0}]").commit()
        // Without the JSON file, the start counts as a first run, and that is when migration
        // happens.
        File(app.filesDir, "danke_balance.json").delete()
        val repo = freshRepo()
        val moi = repo.users.value.single()
        // Height, age and gender come from the v1 keys.
        assertEquals(listOf(182, 40, 1), listOf(moi.heightCm, moi.age, moi.gender))
        // The entry without a weight is dropped.
        assertEquals(listOf(81.2 to 21.5), repo.measurements.value.map { it.weight to it.fat })
        assertEquals(moi.id, repo.measurements.value.single().userId)
        // Once every user is deleted, the next start brings back neither the v1 profile nor its history.
        repo.deleteUser(moi.id)
        val again = freshRepo()
        // The start creates a new default Moi with height 170, not the migrated 182.
        assertEquals(listOf(170), again.users.value.map { it.heightCm })
        assertTrue(again.measurements.value.isEmpty())
    }
}
