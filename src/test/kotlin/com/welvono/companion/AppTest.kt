/*
 * Shared base for Robolectric tests that run the real MainActivity against a local MockWebServer.
 * Each test fills routes through route or pairAs, before or during a run. The dispatcher records
 * every request for requestsTo and answers a JSON 404 for anything unrouted. Activities are opened
 * through launch so they get closed afterwards. waitFor advances the main looper and Compose until
 * a condition holds.
 */
package com.welvono.companion

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.stubs.DeviceKeyStoreProvider
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import android.os.Looper
import com.google.mlkit.common.internal.MlKitInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowBiometricManager
import java.security.Security
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the app's tests: MockWebServer plays the agency's server, answering by "METHOD path"
 * (query left out) from [routes] and recording each request; the app is launched as Android does.
 */
abstract class AppTest {
    // Effects run on the main thread, as on a device (the test's own dispatcher would resume
    // network calls on OkHttp's threads).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * Each test instance has its own server, started in startServer and shut down after the test.
     */
    val server = MockWebServer()
    /**
     * A test may replace a route mid-run; the next matching request gets the new answer.
     */
    val routes = mutableMapOf<String, MockResponse>()
    /**
     * Copy-on-write, because the dispatcher adds to it from the server's threads while the test
     * reads it on its own.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = PreferencesManager(context)

    @Before
    fun startServer() {
        // The check keeps the stub provider from being added twice across the tests of one run.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStoreProvider())
        // Android starts the providers that the manifest declares; Robolectric leaves that to the test.
        // ML Kit's stays started for the whole run, as its context is static.
        if (!mlKitStarted) Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.welvono.companion.mlkitinitprovider")
        // mlKitStarted lives in the companion, so it persists across test instances.
        mlKitStarted = true
        // Reset in every test, since each test's server has its own address.
        NetworkModule.reset()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // encodedPath leaves out the query, so GET /api/mobile/ops/clients/search?q=ana
                // matches the key "GET /api/mobile/ops/clients/search".
                return routes["${request.method} ${request.requestUrl!!.encodedPath}"] ?: json(404, """{"error":"not found"}""")
            }
        }
        server.start()
        // Every test starts with biometrics unavailable.
        setBiometrics(false)
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivitiesAndServer() {
        // Scenarios a test has already closed, for example in a use block, are skipped.
        scenarios.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }
        server.shutdown()
    }

    fun json(code: Int, body: String): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    fun route(method: String, path: String, body: String, code: Int = 200) {
        // Paths are relative to /api/mobile/, so route("GET", "ops/invoices", ...) serves "GET
        // /api/mobile/ops/invoices".
        routes["$method /api/mobile/$path"] = json(code, body)
    }

    fun requestsTo(path: String) = requests.filter { it.requestUrl!!.encodedPath == "/api/mobile/$path" }

    fun setBiometrics(available: Boolean) =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(available)

    /** A paired install of [role] on this server, which answers its status and dashboard. */
    fun pairAs(role: String = "Admin", dashboard: String = """{"userRole":"$role"}""") {
        prefs.apply {
            // server.url("/") points the app at this test's server.
            instanceUrl = server.url("/").toString()
            setPaired(true)
            deviceId = "dev-1"
            agentName = "Ana"
            agencyName = "Welvono Viajes"
            userRole = role
        }
        // Answers the status check as a paired, active device of this role. A test can override
        // either route afterwards.
        route("GET", "auth/device-status", """{"ok":true,"isPaired":true,"isActive":true,"status":"paired","userRole":"$role"}""")
        route("GET", "ops/dashboard", dashboard)
    }

    /** Launches MainActivity as Android does; whatever a test leaves open is closed after it. */
    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /** Runs the main thread's queue (network answers, toasts) until [condition] holds. */
    fun waitFor(timeoutMillis: Long = 5_000, what: () -> String = { "" }, condition: () -> Boolean) {
        // Each pass idles the main looper and Compose, then checks the condition. Passes are 20 ms
        // apart so server answers can arrive. Once timeoutMillis has passed it fails, showing
        // what().
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMillis ms ${what()}" }
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String) = waitFor {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun toasts(): List<String> = shadowOf(context as android.app.Application).shownToasts.map { toast ->
        ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(shadowOf(toast)).toString()
    }

    /** Waits for a toast holding [text], among all shown so far (a later one may cover it). */
    fun waitForToast(text: String) = waitFor(what = { "(toasts: ${toasts()})" }) { toasts().any { text in it } }

    private companion object {
        var mlKitStarted = false
    }
}
