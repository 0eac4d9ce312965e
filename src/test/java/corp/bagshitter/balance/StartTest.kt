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
        assertTrue(File(app.filesDir, "danke_balance.json").readText().contains(id))
        val again = freshRepo()
        assertEquals(id, again.users.value.single().id)
        launch().use { rule.onNodeWithText("Moi, prêt pour le bilan ?", substring = true).assertExists() }
    }
}
