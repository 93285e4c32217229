/*
 * Shared support for the tests: a JUnit rule that runs a local CrmServer around each test, a
 * helper that polls the main looper, and a send() extension that dispatches an AppIntent and
 * returns the settled AppState. send() depends on the view model handling intents one at a time in
 * order. awaitMain() depends on the view model resuming its work on the main looper, which
 * Robolectric runs only when the looper is idled.
 */
package com.dp.uberelevatorapp

import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.presentation.AppViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.crm.CrmServer

/**
 * The password used for every test account signed in by these tests.
 */
const val PASSWORD = "password123!"

/** Starts the CRM server stand-in on 127.0.0.1, points the app at it and readies WorkManager. */
class CrmServerRule : ExternalResource() {
    lateinit var server: CrmServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test: starts a new server and sets crm.baseUrl to it, so app code created
     * afterwards talks to that server.
     */
    override fun before() {
        server = CrmServer().also { it.start() }
        System.setProperty("crm.baseUrl", server.url)
        // Robolectric gives each test a new Application, but the lifecycle library keeps the first one in
        // AndroidViewModelFactory's static instance; cleared so MainActivity's view model uses this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // With a synchronous executor, enqueued work runs at once on the calling thread, so tests
        // need not wait for WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    override fun after() {
        server.close()
        // Cleared so no later test inherits this address or one a test set for a relay.
        System.clearProperty("crm.baseUrl")
    }
}

/** Runs the main looper until [done] holds, while the view model's IO work finishes on its own threads. */
fun <T> awaitMain(timeoutMillis: Long = 15_000, what: () -> String = { "condition" }, done: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    // Every 10 ms it idles the main looper so queued work runs, then checks the condition.
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        done()?.let { return it }
        Thread.sleep(10)
    }
    // fail throws; the error call after it only gives the function a value of type T.
    fail("timed out waiting for ${what()}")
    error("unreachable")
}

/** Sends [intent], waits until the intent loop has handled it, then until the state matches [until]. */
fun AppViewModel.send(intent: AppIntent, until: (AppState) -> Boolean = { true }): AppState {
    // A marker status queued behind [intent] tells when the single intent loop has handled it.
    val marker = "marker-${System.nanoTime()}"
    var handled = false
    // Unconfined starts the collector at once on the calling thread, so it is already subscribed
    // before either intent is dispatched.
    val watcher = viewModelScope.launch(Dispatchers.Unconfined) { state.collect { if (it.socketStatus == marker) handled = true } }
    dispatch(intent)
    // The marker is queued behind the intent, so seeing it proves the intent was handled first.
    dispatch(AppIntent.SocketStatus(marker))
    awaitMain(what = { "$intent to be handled" }) { handled.takeIf { it } }
    // Collecting stops once the marker has been seen.
    watcher.cancel()
    // Then waits for loading to end and for the caller's condition, because handling an intent may
    // start IO that finishes later.
    return awaitMain(what = { "state after $intent: ${state.value}" }) { state.value.takeIf { !it.loading && until(it) } }
}

/** A view model of a fresh app signed in as [email]. */
fun signedIn(email: String): AppViewModel = AppViewModel(ApplicationProvider.getApplicationContext()).apply {
    // Returns only once a session is set and loading has ended.
    send(AppIntent.Login(email, PASSWORD)) { it.session != null && !it.loading }
}

/**
 * FileProvider keeps its roots per authority in a static map that outlives each Robolectric test's own data
 * folder; tests that open a provider URI clear it first.
 */
internal fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
