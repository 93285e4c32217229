package com.dp.uberelevatorapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dp.uberelevatorapp.data.ApiClient
import com.dp.uberelevatorapp.data.ConnectionHelp
import com.dp.uberelevatorapp.data.PushTokenWorker
import com.dp.uberelevatorapp.domain.AppEffect
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.presentation.AppViewModel
import com.dp.uberelevatorapp.ui.BrandSplash
import com.dp.uberelevatorapp.ui.ElevatersApp
import com.dp.uberelevatorapp.ui.theme.UberElevatorAppTheme
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Both fields are Compose state, so assigning them restarts the LaunchedEffect blocks keyed on
     * them; null means nothing is pending.
     */
    private var deepLink by mutableStateOf<String?>(null)
    private var pushIntent by mutableStateOf<Intent?>(null)
    /**
     * The result callback is empty, so the notification permission outcome is not acted on; the
     * launcher is a field because launchers must be registered before the activity starts.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    override fun onCreate(savedInstanceState: Bundle?) {
        // The app theme is set before super.onCreate so it is in place before the window is
        // created.
        setTheme(R.style.Theme_UberElevatorApp)
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, removing the system splash view at once skips its exit
            // animation and leaves the Compose BrandSplash to take over.
            splashScreen.setOnExitAnimationListener { it.remove() }
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE)
        )
        deepLink = intent.data?.takeIf { it.scheme == "elevaters" && it.host == "qr" }?.lastPathSegment
        pushIntent = intent.takeIf { it.hasExtra("push_user_id") }
        setContent {
            // rememberSaveable keeps false once BrandSplash finishes, and the savedInstanceState
            // check below means a recreated activity never shows the splash.
            var showSplash by rememberSaveable { mutableStateOf(savedInstanceState == null) }
            if (showSplash && savedInstanceState == null) {
                val animationsEnabled = remember {
                    // An animator duration scale of 0 means animations are turned off and gives
                    // false; if the setting is missing, the default of 1 gives true.
                    Settings.Global.getFloat(
                        contentResolver,
                        Settings.Global.ANIMATOR_DURATION_SCALE,
                        1f
                    ) > 0f
                }
                UberElevatorAppTheme { BrandSplash(animationsEnabled) { showSplash = false } }
                return@setContent
            }

            // Outside this gate, localNetworkGranted starts as true and the permission screen is
            // never shown.
            val localNetworkGated = Build.VERSION.SDK_INT >= 37 &&
                ConnectionHelp.isLocalServer(ApiClient.serverUrl)
            // Plain remember, not rememberSaveable, so the value is read again from
            // checkSelfPermission whenever the composition is rebuilt.
            val localNetworkGranted = remember {
                mutableStateOf(
                    !localNetworkGated ||
                        checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") ==
                        PackageManager.PERMISSION_GRANTED
                )
            }
            val localNetworkPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { localNetworkGranted.value = it }
            DisposableEffect(Unit) {
                // Re-check the permission whenever the activity resumes, e.g. after
                // returning from the system settings screen.
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME && localNetworkGated) {
                        localNetworkGranted.value =
                            checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") ==
                                PackageManager.PERMISSION_GRANTED
                    }
                }
                lifecycle.addObserver(observer)
                // Removing the observer on dispose keeps it from outliving this composition.
                onDispose { lifecycle.removeObserver(observer) }
            }
            // While access is denied, the composition returns early, so the view model and all
            // later effects are never created.
            if (!localNetworkGranted.value) {
                UberElevatorAppTheme {
                    Surface(Modifier.fillMaxSize()) {
                        Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center) {
                            Text("Connect to your office", style = MaterialTheme.typography.headlineMedium)
                            Text(
                                "Elevaters needs local network access to reach your office server over Wi-Fi. Connect to the same Wi-Fi as your office computer, then allow access.",
                                Modifier.padding(vertical = 20.dp)
                            )
                            Button(onClick = {
                                localNetworkPermission.launch("android.permission.ACCESS_LOCAL_NETWORK")
                            }) { Text("Allow local network access") }
                            // Opens the app's system details page; the ON_RESUME observer above
                            // picks up a grant made there.
                            TextButton(onClick = {
                                startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:$packageName")
                                    )
                                )
                            }) { Text("Open Android Settings") }
                        }
                    }
                }
                return@setContent
            }

            val model: AppViewModel = viewModel()
            val state by model.state.collectAsStateWithLifecycle()
            val lifecycleOwner = LocalLifecycleOwner.current
            // Keyed on user id and lifecycle owner, so a new sign-in restarts it.
            // repeatOnLifecycle cancels the block on stop and runs it again on start, so the
            // offline reconnect check happens on every return to the foreground.
            LaunchedEffect(state.session?.userId, lifecycleOwner) {
                if (state.session == null) return@LaunchedEffect
                lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Reconnect first if offline, then refresh promotions every
                    // minute while the activity is started.
                    if (model.state.value.offline) model.dispatch(AppIntent.Reconnect)
                    // The loop ends only when the coroutine is cancelled.
                    while (true) {
                        model.dispatch(AppIntent.RefreshPromotions)
                        delay(60_000L)
                    }
                }
            }
            // Runs once per signed-in user id and exits at once while no session exists.
            LaunchedEffect(state.session?.userId) {
                if (state.session == null) return@LaunchedEffect
                PushTokenWorker.enqueue(this@MainActivity)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // The token fetch is attempted only when a FirebaseApp has been initialized; its
                // listener saves the token and enqueues the worker again.
                if (FirebaseApp.getApps(this@MainActivity).isNotEmpty()) {
                    FirebaseMessaging.getInstance().token.addOnSuccessListener {
                        getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", it).apply()
                        PushTokenWorker.enqueue(this@MainActivity)
                    }
                }
                // Re-send the saved token for the active session.
                val token = getSharedPreferences("push", MODE_PRIVATE).getString("token", null)
                    ?: return@LaunchedEffect
                // The direct upload is wrapped in runCatching, so an exception from it is caught
                // here; the worker was already enqueued above.
                runCatching { model.repository.pushToken(token) }
            }
            LaunchedEffect(state.session?.userId, pushIntent) {
                val tappedPush = pushIntent ?: return@LaunchedEffect
                if (state.session == null) return@LaunchedEffect
                // A missing extra reads as -1, and a push meant for another user id is ignored,
                // but the intent is cleared in either case.
                val userId = tappedPush.getLongExtra("push_user_id", -1L)
                if (userId == state.session?.userId) {
                    val ticketId = tappedPush.getLongExtra("push_ticket_id", -1L)
                    // A positive ticket id opens that ticket; otherwise the inbox opens. For
                    // example, a missing push_ticket_id reads as -1 and leads to the inbox.
                    if (ticketId > 0) model.dispatch(AppIntent.OpenTicket(ticketId))
                    else model.dispatch(AppIntent.Navigate(Destination.Inbox))
                }
                // Clearing the field changes a key, so the effect relaunches and then exits at the
                // null check.
                pushIntent = null
            }
            LaunchedEffect(state.session?.userId, deepLink) {
                // Keep the QR link until a session exists.
                val qrCode = deepLink ?: return@LaunchedEffect
                if (state.session == null) return@LaunchedEffect
                // Setting deepLink to null relaunches this effect, which then returns at the null
                // check, so each code is resolved once.
                model.dispatch(AppIntent.ResolveQr(qrCode)); deepLink = null
            }
            // The Unit key gives one collector for the whole life of this composition.
            LaunchedEffect(Unit) {
                model.effects.collect { effect ->
                    val opened = runCatching {
                        when (effect) {
                            is AppEffect.OpenUrl -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(effect.url)))
                            is AppEffect.OpenDocument -> startActivity(Intent.createChooser(
                                // Grant the chosen app temporary read access to the document.
                                Intent(Intent.ACTION_VIEW).setDataAndType(effect.uri, "text/html")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                "Open invoice"
                            ))
                        }
                    }
                    // A failed launch, for example when no app handles the intent, is shown to the
                    // user through the view model as an error.
                    if (opened.isFailure) {
                        model.dispatch(AppIntent.ReportError(
                            "No application is available to open this document or link."
                        ))
                    }
                }
            }
            UberElevatorAppTheme { ElevatersApp(state, model::dispatch, model.repository) }
        }
    }
    /**
     * Assigning the two fields restarts the keyed effects, so a new push or QR link is handled
     * without recreating the UI. A new intent that lacks them sets them to null and drops any
     * pending one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pushIntent = intent.takeIf { it.hasExtra("push_user_id") }
        deepLink = intent.data?.takeIf { it.scheme == "elevaters" && it.host == "qr" }?.lastPathSegment
    }
}
