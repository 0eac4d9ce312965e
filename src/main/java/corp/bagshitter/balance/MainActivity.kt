/*
 * Draws the app's single screen and links it to the platform for Bluetooth, permissions, keeping
 * the screen on and sharing. MainActivity forwards start and stop to AppViewModel and offers
 * helpers that App reaches through LocalContext. App collects the model's flows, keeps tab and
 * selection state, and routes each page's callbacks back to the model or its repository. Scale
 * start-up runs as a chain: missing permissions are requested, then Bluetooth is enabled, then
 * startScale is called, and each launcher's result picks the chain back up. BottomBar and
 * Segmented are stateless pickers that report the chosen index back to App.
 */
package corp.bagshitter.balance

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import corp.bagshitter.balance.data.ChallengeLog
import corp.bagshitter.balance.data.Challenges
import corp.bagshitter.balance.data.Measurement
import corp.bagshitter.balance.data.key
import corp.bagshitter.balance.ui.AuroraBackground
import corp.bagshitter.balance.ui.C
import corp.bagshitter.balance.ui.ChallengesScreen
import corp.bagshitter.balance.ui.ChartsScreen
import corp.bagshitter.balance.ui.Confetti
import corp.bagshitter.balance.ui.DashboardScreen
import corp.bagshitter.balance.ui.HistoryScreen
import corp.bagshitter.balance.ui.Ico
import corp.bagshitter.balance.ui.MeasurementSheet
import corp.bagshitter.balance.ui.ProfilesScreen
import java.time.LocalDate
import kotlinx.coroutines.launch

/** The app's one screen: App(model) in a dark Material theme, with the Bluetooth helpers App calls. */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same AppViewModel survives configuration changes while
     * the activity is recreated.
     */
    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // Texts without a colour of their own are light on the dark background.
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) { App(model) }
            }
        }
    }

    /**
     * Checks permissions and the adapter state on every start, so a return from system settings
     * passes a fresh value to the model.
     */
    override fun onStart() {
        super.onStart()
        model.onForeground(canScan())
    }

    /**
     * The model is told before super.onStop runs.
     */
    override fun onStop() {
        model.onBackground()
        super.onStop()
    }

    /**
     * On API 31 and above, BLE scanning and connecting need the two runtime Bluetooth permissions.
     * Older versions need fine location instead.
     */
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * True only when every permission for this API level is granted. The array is never empty, so
     * true is never vacuous.
     */
    fun hasPermissions() = permissions().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * A missing BluetoothManager or adapter gives false rather than null.
     */
    fun bluetoothOn() = getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true

    fun canScan() = hasPermissions() && bluetoothOn()

    /**
     * The flag belongs to this window, so it only keeps the screen awake while the activity is
     * visible.
     */
    fun keepScreenOn(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * A chooser is used so the user picks the target app each time, even if a default exists for
     * plain text.
     */
    fun share(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, "Exporter les pesées"))
    }
}

@Composable
fun App(model: AppViewModel) {
    // The cast ties App to MainActivity, because connect and the launchers call its permission,
    // Bluetooth and share helpers.
    val ctx = LocalContext.current as MainActivity
    val users by model.repo.users.collectAsState()
    val activeUser by model.activeUser.collectAsState()
    val measurements by model.repo.measurements.collectAsState()
    val userMeasurements by model.userMeasurements.collectAsState()
    val scale by model.scaleUi.collectAsState()
    val gamification by model.gamification.collectAsState()
    val challengeLogs by model.repo.challenges.collectAsState()
    val autoConnect by model.repo.autoConnect.collectAsState()
    val logLines by model.log.collectAsState()

    // Tab and history sub-tab are saveable and survive recreation. Confetti, badge and the open
    // measurement use plain remember and reset.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var subTab by rememberSaveable { mutableIntStateOf(0) }
    // The MutableState objects themselves, not only their values, are passed to UiEventCollector
    // so that it can write to them.
    val confettiState = remember { mutableIntStateOf(0) }
    val confetti by confettiState
    val badgeState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val badge by badgeState
    var selected by remember { mutableStateOf<Measurement?>(null) }
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The activity result is ignored. canScan is checked again, so the scale starts only if the
    // user really turned Bluetooth on.
    val enableBt = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (ctx.canScan()) model.startScale()
    }
    // Granted permissions are rechecked with hasPermissions instead of reading the result map. If
    // Bluetooth is off, the chain goes on to the enable prompt.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (ctx.hasPermissions()) {
            if (ctx.bluetoothOn()) model.startScale()
            else runCatching { enableBt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
        } else scope.launch { snack.showSnackbar("Autorise les Bluetooth/Localisation pour la balance.") }
    }
    // Each step either starts the scale or launches the next prompt, whose callback resumes the
    // chain. runCatching stops a missing system activity for the enable request from throwing.
    fun connect() {
        if (!ctx.hasPermissions()) permLauncher.launch(ctx.permissions())
        else if (!ctx.bluetoothOn()) runCatching { enableBt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
        else model.startScale()
    }

    // Runs once, with the autoConnect value from the first composition. It only asks for
    // permissions, and the scale then starts from the permission callback.
    LaunchedEffect(Unit) {
        if (autoConnect && !ctx.hasPermissions()) permLauncher.launch(ctx.permissions())
    }
    // Keyed on scale.running, so the window flag follows every start and stop of the scale.
    LaunchedEffect(scale.running) { ctx.keepScreenOn(scale.running) }
    // Events are handled one at a time. showSnackbar suspends until the snackbar is dismissed, and
    // the badge branch holds for 3.2 s, so later events wait in the meantime.
    LaunchedEffect(Unit) {
        model.events.collect(UiEventCollector(snack, model, confettiState, badgeState))
    }

    // Until the model has an active user, nothing below is composed, including the measurement
    // sheet.
    val user = activeUser ?: return
    val log = challengeLogs[user.id]
    // The day's entries are looked up by today's key. With no log or no entry, there are no done
    // tasks and no water.
    val doneSet = log?.daily?.get(LocalDate.now().key()) ?: emptySet<String>()
    val waterToday = log?.water?.get(LocalDate.now().key()) ?: 0
    // Example: four tasks today with one id in doneSet gives pending = 3, so the Défis icon gets
    // its dot.
    val todayTasks = Challenges.forDay(user.id, LocalDate.now())
    val pending = todayTasks.count { it.id !in doneSet }

    AuroraBackground(Modifier.fillMaxSize()) {
        // Tab changes slide by a sixth of the width. For example, going from 0 to 2 gives dir = 1,
        // so the new page enters from the right and the old one leaves to the left. Any tab value
        // above 2 shows the profile page, where saving a new user also selects it and enabling
        // auto-connect starts the connect chain.
        Scaffold(
            containerColor = Color.Transparent,
            snackbarHost = { SnackbarHost(snack) },
            bottomBar = {
                BottomBar(selected = tab, showBadge = pending > 0) { tab = it }
            },
        ) { inner ->
            AnimatedContent(tab, Modifier.padding(inner), transitionSpec = {
                val dir = if (targetState > initialState) 1 else -1
                (slideInHorizontally(tween(320)) { it / 6 * dir } + fadeIn(tween(320))) togetherWith
                    (slideOutHorizontally(tween(220)) { -it / 6 * dir } + fadeOut(tween(180)))
            }, label = "tabs") { page ->
                when (page) {
                    // The scale toggle stops a running scale directly but goes through connect to
                    // start one, so permission and Bluetooth checks always come first.
                    0 -> DashboardScreen(
                        user, users, userMeasurements, scale, gamification, pending, waterToday,
                        model::selectUser,
                        onToggleScale = { if (scale.running) model.stopScale() else connect() },
                        onOpenTab = { newTab -> tab = newTab },
                        onOpen = { selected = it },
                    )
                    // The history page keeps its own header and sub-tab picker outside the inner
                    // AnimatedContent, so only the content below them fades.
                    1 -> Column(Modifier.fillMaxSize()) {
                        Text("Historique", Modifier.padding(start = 18.dp, top = 8.dp), style = MaterialTheme.typography.headlineMedium)
                        Segmented(listOf("Courbes", "Pesées"), subTab, Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) { subTab = it }
                        AnimatedContent(subTab, transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(150)) }, label = "hist") { sub ->
                            when (sub) {
                                // HistoryScreen gets an empty ChallengeLog when the user has none,
                                // so it never sees null.
                                0 -> ChartsScreen(user, userMeasurements)
                                else -> HistoryScreen(user, userMeasurements, log ?: ChallengeLog()) { selected = it }
                            }
                        }
                    }
                    // The challenges page stays blank while gamification is still null.
                    2 -> gamification?.let { g ->
                        ChallengesScreen(
                            user, g, doneSet, waterToday,
                            onToggle = model::toggleDaily,
                            onComplete = model::completeDaily,
                            onWater = model::setWater,
                        )
                    }
                    else -> ProfilesScreen(
                        users, user.id, measurements, autoConnect, logLines,
                        onSelect = model::selectUser,
                        onSave = { u, isNew -> if (isNew) { model.repo.addUser(u); model.selectUser(u.id) } else model.repo.updateUser(u) },
                        onDelete = { model.repo.deleteUser(it.id) },
                        onAutoConnect = { on -> model.repo.setAutoConnect(on); if (on) connect() },
                        onCsv = { ctx.share(model.csv()) },
                    )
                }
            }
        }
        // confetti is a counter bumped by improvements and badges. Content is in a BoxScope here, so
        // this later child draws over the Scaffold.
        Confetti(confetti, Modifier.fillMaxSize())
        // The banner keeps composing while it slides out after badge becomes null, which is why
        // the texts below fall back to defaults.
        AnimatedVisibility(
            badge != null,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 12.dp),
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(C.sheet)
                    .border(1.dp, C.amber.copy(0.5f), RoundedCornerShape(50)).padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The medal emoji and empty title only appear during that exit animation.
                Text(badge?.first ?: "🏅", fontSize = 26.sp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("Badge débloqué !", color = C.amber, style = MaterialTheme.typography.labelSmall)
                    Text(badge?.second ?: "", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }

    // Composed after AuroraBackground, so the sheet sits on top of the whole screen.
    selected?.let { m ->
        // Show the repository's current copy of the measurement.
        val fresh = measurements.find { it.id == m.id } ?: m
        // If the owner is no longer in users, the active user is shown as owner.
        val author = users.find { it.id == fresh.userId } ?: user
        // Delete and reassign also clear selected, so the sheet closes after either action.
        MeasurementSheet(
            m = fresh, owner = author, users = users,
            onDismiss = { selected = null },
            onDelete = { model.deleteMeasurement(fresh); selected = null },
            onReassign = { to ->
                model.reassign(fresh, to); selected = null
                scope.launch { snack.showSnackbar("Pesée réattribuée à ${to.name}") }
            },
        )
    }
}

/** A bottom-bar tab: its label and icon. */
private class Tab(val label: String, val icon: ImageVector)

/**
 * List order defines the indices that App's when switches on: 0 dashboard, 1 history, 2
 * challenges, 3 profile.
 */
private val TABS = listOf(
    Tab("Tableau de bord", Ico.homeFilled),
    Tab("Historique", Ico.bars),
    Tab("Défis", Ico.trophy),
    Tab("Profil", Ico.user),
)

/**
 * Stateless: it shows the selected index and reports taps through onSelect, and App owns the
 * state.
 */
@Composable
private fun BottomBar(selected: Int, showBadge: Boolean, onSelect: (Int) -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF171F2D), Color(0xFF0D1421))))
            .border(1.dp, C.stroke, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .navigationBarsPadding()
            .padding(horizontal = 10.dp, vertical = 10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TABS.forEachIndexed { i, tab ->
                val isSel = i == selected
                // Unselected tabs shrink to 92 %. The low-damping spring makes the newly selected
                // tab overshoot before it settles at full size.
                val scaleA by animateFloatAsState(
                    if (isSel) 1.0f else 0.92f,
                    spring(dampingRatio = 0.5f, stiffness = 1500f),
                    label = "s",
                )
                val fg by animateColorAsState(if (isSel) Color(0xFF7DF9E0) else C.text.copy(alpha = 0.8f), label = "fg")
                // One interaction source per tab, remembered at its position in the loop. Passing
                // indication = null removes the ripple, so only the animated highlight shows a
                // tap.
                val src = remember { MutableInteractionSource() }
                Column(
                    Modifier
                        // The selected tab gets a wider slot.
                        .weight(if (isSel) 1.35f else 1f)
                        .graphicsLayer { scaleX = scaleA; scaleY = scaleA }
                        .clip(RoundedCornerShape(22.dp))
                        .then(
                            if (isSel) Modifier
                                .background(Brush.verticalGradient(listOf(Color(0xFF0F5C5A), Color(0xFF0B3B45))))
                                .border(1.5.dp, Brush.horizontalGradient(listOf(Color(0xFF2EE6C5), Color(0xFF38BDF8))), RoundedCornerShape(22.dp))
                            else Modifier,
                        )
                        .clickable(interactionSource = src, indication = null) { onSelect(i) }
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier) {
                        Icon(tab.icon, tab.label, Modifier.size(26.dp), tint = fg)
                        // The dot is hard-wired to index 2, the challenges tab, and appears while
                        // any of today's tasks are not done.
                        if (i == 2 && showBadge)
                            Box(Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(C.coral))
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(
                        tab.label, color = fg, fontSize = 12.sp,
                        fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                        textAlign = TextAlign.Center, maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Each option gets an equal share of the width, and the selected index is only shown, never stored
 * here.
 */
@Composable
private fun Segmented(options: List<String>, selected: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(C.cardTint)
            .border(1.dp, C.stroke, RoundedCornerShape(50)).padding(4.dp),
    ) {
        options.forEachIndexed { i, label ->
            val sel = i == selected
            // The highlight of each option fades between the tinted violet and transparent when
            // selection moves.
            val bg by animateColorAsState(if (sel) C.violet.copy(0.35f) else Color.Transparent, label = "seg")
            Text(
                label,
                Modifier.weight(1f).clip(RoundedCornerShape(50)).background(bg)
                    .clickable { onSelect(i) }.padding(vertical = 10.dp),
                color = if (sel) C.text else C.muted, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
