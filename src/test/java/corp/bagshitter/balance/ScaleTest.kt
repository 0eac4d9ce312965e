package corp.bagshitter.balance

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import corp.bagshitter.balance.data.User
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScaleTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A fixed composition sent with the measurement parts. The tests expect these five values back
     * on the saved weighing.
     */
    private val body = StandInScale.Composition(fat = 22.5, water = 55.1, muscle = 38.2, bone = 3.1, bmr = 1650.0)

    private fun allowBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    private fun tapScaleCard(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * onActivity runs the block on the main thread and returns once it is done, so the flag read
     * inside is set when this returns.
     */
    private fun ActivityScenario<MainActivity>.screenOn(): Boolean {
        var on = false
        onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        return on
    }

    @Test fun aTapConnectsTheScaleWhichSavesTheWeighingWithItsCompositionAndASecondTapStops() {
        val repo = freshRepo().apply { setAutoConnect(false) }
        allowBluetooth()
        val scale = StandInScale()
        launch().use { sc ->
            tapScaleCard("Appuie pour connecter")
            rule.onAllNodesWithText("Recherche…").onFirst().assertExists()
            // While it searches, the activity keeps the screen on.
            assertTrue(sc.screenOn())
            scale.advertise()
            rule.waitForIdle()
            rule.onAllNodesWithText("Connectée").onFirst().assertExists()
            // delete -> bind -> choose profile, each answered by the scale.
            assertEquals(listOf(0xA1, 0xA0, 0xA5), scale.written.map { ScaleProtocol.u(it[3]) })
            // The clock is held so that the badge banner (3.2 s) can be seen before the snackbar.
            rule.mainClock.autoAdvance = false
            scale.stepOn(72.4, body)
            // With the Compose clock held, idling the main looper still runs the posted Bluetooth
            // callbacks and the save.
            shadowOf(Looper.getMainLooper()).idle()
            val m = repo.measurements.value.single()
            assertEquals(72.4, m.weight, 0.001)
            assertEquals(listOf(22.5, 55.1, 38.2, 3.1, 1650.0), listOf(m.fat, m.water, m.muscle, m.bone, m.bmr))
            // Both measurement parts acknowledged.
            assertEquals(listOf(1, 2), scale.written.filter { it.size == 5 }.map { it[4].toInt() })
            rule.mainClock.advanceTimeBy(500)
            rule.onNodeWithText("Badge débloqué !").assertExists()
            // After 7 s in all, the badge banner has given way to the snackbar with the saved
            // weight.
            rule.mainClock.advanceTimeBy(6500)
            rule.onNodeWithText("Pesée enregistrée : 72,4 kg").assertExists()
            rule.mainClock.autoAdvance = true
            // Showing the banner records the badge as seen for that user.
            assertTrue("first" in repo.log(m.userId).seenBadges)
            tapScaleCard("Appuie pour arrêter")
            rule.onNodeWithText("Appuie pour connecter").assertExists()
            // Stopping also clears the keep-screen-on flag.
            assertFalse(sc.screenOn())
        }
    }

    @Test fun aStableWeightWithoutCompositionIsSavedAfter7sThenCompletedByALateComposition() {
        val repo = freshRepo().apply { setAutoConnect(false) }
        allowBluetooth()
        weighing(repo, 3, 73.0)
        val scale = StandInScale()
        launch().use {
            tapScaleCard("Appuie pour connecter")
            scale.advertise()
            scale.stepOn(72.4)
            rule.waitForIdle()
            rule.onNodeWithText("Pesée en cours").assertExists()
            rule.onNodeWithText("72,4").assertExists()
            // Only the weighing seeded 3 days back is stored, so a stable weight alone is not
            // saved at once.
            assertEquals(1, repo.measurements.value.size)
            // After 7 s with no composition, the stable weight is saved on its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
            rule.waitForIdle()
            val saved = repo.measurements.value.last()
            assertEquals(72.4, saved.weight, 0.001)
            assertFalse(saved.hasComposition)
            // −0,6 is 72.4 − 73.0, measured against the weighing from 3 days back.
            rule.onNodeWithText("Pesée enregistrée : 72,4 kg (−0,6)").assertExists()
            scale.compose(body)
            rule.waitForIdle()
            // There are still two weighings, because the late composition completes the saved
            // weighing instead of adding a new one.
            assertEquals(2, repo.measurements.value.size)
            assertEquals(22.5, repo.measurements.value.last().fat, 0.001)
        }
    }

    @Test fun withoutPermissionsTheTapAsksForThem() {
        freshRepo().setAutoConnect(false)
        launch().use { sc ->
            tapScaleCard("Appuie pour connecter")
            sc.onActivity {
                val asked = shadowOf(it).lastRequestedPermission.requestedPermissions.toList()
                // The request asks for exactly the list that the activity's permissions() returns,
                // and the card stays idle.
                assertEquals(it.permissions().toList(), asked)
            }
            rule.onNodeWithText("Appuie pour connecter").assertExists()
        }
    }

    @Test fun withAutoConnectTheStartAsksForThePermissions() {
        // A new repository starts with auto-connect on. Since no permission is granted here, the
        // start asks for them.
        assertTrue(freshRepo().autoConnect.value)
        launch().use { sc ->
            rule.waitForIdle()
            sc.onActivity { assertEquals(it.permissions().toList(), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        }
    }

    @Test fun withAutoConnectComingToTheFrontScansAndLeavingStops() {
        assertTrue(freshRepo().autoConnect.value)
        allowBluetooth()
        launch().use { sc ->
            var model: AppViewModel? = null
            sc.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
            assertTrue(model!!.scaleUi.value.running)
            // CREATED takes the activity off the screen, which stops the scan; RESUMED starts it
            // again.
            sc.moveToState(Lifecycle.State.CREATED)
            assertFalse(model!!.scaleUi.value.running)
            sc.moveToState(Lifecycle.State.RESUMED)
            assertTrue(model!!.scaleUi.value.running)
        }
    }

    @Test fun aWeighingNearAnotherUsersWeightOffersToMoveItToThem() {
        val repo = freshRepo().apply { setAutoConnect(false) }
        allowBluetooth()
        val lea = User("lea", "Léa", "🐼", 0xFF8B7CF6L, 165, 1995, 1, null)
        repo.addUser(lea)
        weighing(repo, 2, 80.0)
        weighing(repo, 2, 63.5, userId = lea.id)
        val scale = StandInScale()
        launch().use {
            tapScaleCard("Appuie pour connecter")
            scale.advertise()
            scale.stepOn(62.0, body)
            rule.waitForIdle()
            // 62 kg is near Léa's 63.5 kg rather than Moi's 80 kg, so the app offers Léa. −18,0 is
            // 62 − 80, measured against the active user's last weighing.
            rule.onNodeWithText("Pesée enregistrée : 62,0 kg (−18,0) — c'est Léa ?").assertExists()
            rule.onNodeWithText("Oui, Léa").performClick()
            rule.waitForIdle()
            // Accepting the offer moves the new weighing to Léa.
            assertEquals(lea.id, repo.measurements.value.last().userId)
        }
    }
}
