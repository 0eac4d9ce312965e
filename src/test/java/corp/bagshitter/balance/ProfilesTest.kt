/*
 * Drives the Profil tab: adding a user, setting a goal, deleting a user with their weighings, the
 * auto-connect switch, the CSV export and the scale diagnostics. The helpers fill a text field by
 * its label, press Enregistrer and wait, and check the dashboard greeting. After each UI step the
 * test reads the repository. Where persistence is under test, freshRepo rereads the repository
 * from disk. The fr-rFR qualifier sets a French locale for every test here.
 */
package corp.bagshitter.balance

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import corp.bagshitter.balance.data.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A screen size in the qualifiers freezes a dialog holding a text field (Robolectric issue 8460).
@Config(qualifiers = "fr-rFR")
@RunWith(AndroidJUnit4::class)
class ProfilesTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Matches an editable node whose text contains the label, so a prefix such as "Objectif (kg"
     * is enough. Scrolling first reaches fields below the visible part.
     */
    private fun field(label: String, value: String) {
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(value)
    }

    private fun save() {
        rule.onNodeWithText("Enregistrer").performClick()
        rule.waitForIdle()
    }

    /**
     * Switches to Tableau de bord first, because the greeting is checked there, then looks for the
     * name inside the greeting text.
     */
    private fun greets(name: String) {
        rule.tab("Tableau de bord")
        rule.shows("$name, prêt pour le bilan ?", substring = true)
    }

    @Test fun aNewUserIsAddedAndTheDashboardGreetsTheOneChosen() {
        val repo = freshRepo().apply { setAutoConnect(false) }
        launch().use {
            rule.tab("Profil")
            rule.onNodeWithText("Ajouter").performClick()
            field("Nom", "Léa")
            field("Taille", "165")
            rule.onNodeWithText("Femme").performScrollTo().performClick()
            save()
            val lea = repo.users.value.single { it.name == "Léa" }
            assertEquals(165, lea.heightCm)
            // Choosing Femme stored gender 1.
            assertEquals(1, lea.gender)
            greets("Léa")
            rule.tab("Profil")
            // Tapping Moi in the list makes Moi the user the dashboard greets.
            rule.onNodeWithText("Moi").performClick()
            greets("Moi")
        }
    }

    @Test fun aGoalSetInTheEditorShowsOnTheGoalCard() {
        val repo = freshRepo().apply { setAutoConnect(false) }
        weighing(repo, 0, 75.0)
        launch().use {
            // Before any goal is set, the goal card shows this prompt instead of the progress.
            rule.shows("Définis un poids cible dans ton profil 🎯")
            rule.tab("Profil")
            rule.onNodeWithContentDescription("Modifier Moi").performClick()
            field("Objectif (kg", "70")
            save()
            assertEquals(70.0, repo.users.value.single().goalKg)
            rule.tab("Tableau de bord")
            rule.shows("75,0 / 70,0 kg")
        }
    }

    @Test fun deletingAUserRemovesThemAndTheirWeighings() {
        val repo = freshRepo().apply { setAutoConnect(false) }
        repo.addUser(User("lea", "Léa", "🐼", 0xFF8B7CF6L, 165, 1995, 1, null))
        weighing(repo, 1, 61.0, userId = "lea")
        // This weighing goes to the active user, Moi, so only Léa's 61 kg should disappear.
        weighing(repo, 1, 80.0)
        launch().use {
            rule.tab("Profil")
            rule.onNodeWithContentDescription("Supprimer Léa").performClick()
            // The delete icon opens a confirmation, and this Supprimer confirms it.
            rule.onNodeWithText("Supprimer").performClick()
            rule.waitForIdle()
            assertEquals(listOf("Moi"), repo.users.value.map { it.name })
            assertEquals(listOf(80.0), repo.measurements.value.map { it.weight })
            rule.onNodeWithText("Léa").assertDoesNotExist()
        }
    }

    @Test fun theAutoConnectSwitchIsSavedInRepo() {
        val repo = freshRepo()
        repo.setAutoConnect(false)
        launch().use {
            rule.tab("Profil")
            // The switch starts off, so one click turns it on.
            rule.onNode(isToggleable()).performScrollTo().performClick()
            rule.waitForIdle()
            assertTrue(repo.autoConnect.value)
            // freshRepo rereads from disk, so this shows that the value was written and not just
            // held in memory.
            assertTrue(freshRepo().autoConnect.value)
        }
    }

    @Test fun theCsvExportSendsOneLinePerWeighingWithFrenchDecimals() {
        val repo = freshRepo().apply { setAutoConnect(false) }
        weighing(repo, 2, 80.5)
        // 79.25 must appear as 79,3, so the export rounds a half tenth upwards. The fat of 24 must
        // appear as 24,0.
        weighing(repo, 1, 79.25, fat = 24.0)
        launch().use { sc ->
            rule.tab("Profil")
            rule.onNodeWithText("Exporter les pesées (CSV)").performScrollTo().performClick()
            sc.onActivity {
                val chooser = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                assertEquals("text/plain", send.type)
                val lines = send.getStringExtra(Intent.EXTRA_TEXT)!!.trim().lines()
                assertEquals("utilisateur;date;poids_kg;imc;graisse_pct;eau_pct;muscle_pct;os_kg;metabolisme_kcal", lines[0])
                // The header plus one line for each weighing.
                assertEquals(3, lines.size)
                assertTrue(lines[1], lines[1].startsWith("Moi;") && ";80,5;" in lines[1])
                assertTrue(lines[2], ";79,3;" in lines[2] && ";24,0;" in lines[2])
                // The 80.5 kg line must not use a dot as its decimal separator.
                assertFalse(lines[1], ".5" in lines[1])
            }
        }
    }

    @Test fun aLineTheScaleLogsShowsInTheDiagnostics() {
        freshRepo().setAutoConnect(false)
        launch().use { sc ->
            rule.tab("Profil")
            rule.shows("Aucun échange avec la balance pour l'instant.")
            // onLog is called directly on the view model, in place of a line coming from the scale
            // code.
            sc.onActivity { ViewModelProvider(it)[AppViewModel::class.java].onLog("Trouvée BW-SC1234 C4:7C:8D:6A:12:34") }
            rule.waitForIdle()
            // The diagnostics show the logged text after two leading spaces.
            rule.shows("  Trouvée BW-SC1234 C4:7C:8D:6A:12:34", substring = true)
        }
    }
}
