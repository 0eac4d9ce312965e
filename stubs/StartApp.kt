/*
 * STAND-IN HOST: plays the part of the phone for the start command in README.md. It starts
 * MainActivity under Robolectric with Bluetooth on and the permissions granted, lets the stand-in
 * scale (StandInScale.kt) do one weighing of the given weight and composition, then saves a PNG of
 * each of the four tabs under target/screens/ and prints the texts shown on each.
 */
package corp.bagshitter.balance

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    private fun arg(name: String, default: Double) = System.getProperty(name)?.toDoubleOrNull() ?: default

    @Test fun run() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val scale = StandInScale()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            // Auto-connect, on in a new install, has started the scan when MainActivity came to the front.
            scale.advertise()
            rule.waitForIdle()
            scale.stepOn(
                arg("weight", 72.4),
                StandInScale.Composition(arg("fat", 22.5), arg("water", 55.1), arg("muscle", 38.2), arg("bone", 3.1), arg("bmr", 1650.0)),
            )
            rule.mainClock.advanceTimeBy(15_000)
            val dir = File("target/screens").apply { mkdirs() }
            listOf("Tableau de bord", "Historique", "Défis", "Profil").forEachIndexed { i, tab ->
                rule.onNodeWithText(tab).performClick()
                rule.mainClock.advanceTimeBy(2_000)
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(dir, "${i + 1}-$tab.png".replace(' ', '_')).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
                println("== $tab ==\n" + texts.joinToString("\n"))
            }
        }
    }
}
