package com.galtanix.app

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galtanix.app.analytics.AppAnalytics
import com.galtanix.stub.AndroidKeyStoreStandIn
import com.galtanix.stub.Backend
import com.galtanix.stub.StubSettings
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper
import android.animation.ValueAnimator

/**
 * What every app test and the start command set up before MainActivity starts: the backend
 * stand-in on a free port of this machine, the app's base URL pointed at it, the keystore
 * stand-in, and animations off so the loading figure does not keep the UI busy.
 */
object Harness {
    val backend: Backend by lazy {
        Backend().start(System.getProperty("galtanix.stub.port", "0").toInt()).also { System.setProperty("galtanix.api_base", it.url) }
    }

    fun prepare() {
        backend.settings = StubSettings()
        if (backend.url != System.getProperty("galtanix.api_base")) error("the app's base URL must name the stand-in")
        backend.start()
        AndroidKeyStoreStandIn.install()
        // The process-wide view-model factory keeps the first Application it saw; on a phone there
        // is one per process, here one per test, so the cached one is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // AppAnalytics activates once per process and keeps that Application's journal; here each
        // test has its own Application, so its activation is redone for this one.
        AppAnalytics::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        listOf("drainJob", "requestedApi", "preferences", "installationId").forEach { AppAnalytics::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        AppAnalytics.activate(app)
        ValueAnimator.setDurationScale(0f)
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts the stopped stand-in again. Its stop closed the sockets the app's pool still holds,
     * and Api never retries a failed connection, so those are dropped before the app calls again.
     */
    fun restartBackend(model: AppModel) {
        backend.start()
        model.api.http.connectionPool.evictAll()
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    fun launched(): List<ActivityScenario<MainActivity>> = launched

    /** Ends the test's activities, so their models stop before the next test's device starts. */
    fun finish() {
        launched.forEach { it.close() }
        launched.clear()
        ShadowLooper.idleMainLooper()
    }

    fun model(scenario: ActivityScenario<MainActivity>): AppModel {
        lateinit var model: AppModel
        scenario.onActivity { model = ViewModelProvider(it)[AppModel::class.java] }
        return model
    }

    var debug: () -> String = { "" }

    /** Runs the main looper, where the app's coroutines resume, until condition holds. */
    fun ComposeTestRule.await(timeout: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeout
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met in $timeout ms ${debug()}")
            // Compose draws the state the model reached, and the app's clock moves with the wait,
            // so delays in its coroutines run out too.
            waitForIdle()
            ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(10)
        }
        waitForIdle()
    }

    /** Taps the first node showing text, scrolled into view where it sits in a scrolling list. */
    fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
        val node = onAllNodesWithText(text, substring)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        waitForIdle()
    }

    /** Waits until the model has left the loading state and reached route. */
    fun ComposeTestRule.awaitRoute(model: AppModel, route: String, timeout: Long = 15_000) =
        run { debug = { "route=${model.route} busy=${model.busy} error=${model.error}" }; await(timeout) { model.route == route && model.busy == null } }

    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URI(backend.url + path).toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.readBytes().toString(Charsets.UTF_8))
    }

    /** Registers an account through the stand-in's own e-mail code flow and returns its session. */
    fun register(email: String = "user-${UUID.randomUUID().toString().take(8)}@example.com", password: String = "correct horse 1"): JSONObject {
        val challenge = call("POST", "/api/v1/auth/register/email/start", JSONObject().put("email", email).put("password", password).put("promo_code", "").put("email_marketing", false)).getJSONObject("data")
        val code = call("GET", "/stub/mail?email=$email").getJSONObject("data").getString("code")
        return call("POST", "/api/v1/auth/register/email/confirm", JSONObject().put("challenge_id", challenge.getString("challenge_id"))
            .put("email", email).put("password", password).put("promo_code", "").put("email_marketing", false).put("code", code)).getJSONObject("data")
    }

    /** The access token the app holds for its account. */
    fun backendToken(model: AppModel): String = SecureStore(app).read("session")!!.getString("access_token")

    fun action(token: String, name: String, payload: JSONObject = JSONObject()): JSONObject =
        call("POST", "/api/v1/action", JSONObject().put("action", name).put("payload", payload), token).getJSONObject("data")

    /** Runs the goal interview through the stand-in's API, as another device would, and returns the goal's title. */
    fun addGoal(session: JSONObject, goal: String): String {
        val token = session.getString("access_token")
        var state = action(token, "goal_interview.state")
        fun command(name: String, body: JSONObject = JSONObject()) {
            state = action(token, "goal_interview.$name", body.put("revision", state.getInt("revision")).put("request_id", UUID.randomUUID().toString()))
        }
        if (state.getString("stage") == "done") command("restart")
        command("start", JSONObject().put("raw", JSONObject().put("goal", goal).put("experience", "немного").put("conditions", "вечера свободны").put("motivation", "хочу").put("sphere", "личное развитие и здоровье")))
        command("answer", JSONObject().put("answers", org.json.JSONArray().put(JSONObject().put("title", "Ровно")).put(org.json.JSONArray()).put("по итогам")))
        command("confirm", JSONObject().put("summary", state.getJSONObject("reviewed_summary")))
        command("preview", JSONObject().put("option_index", 0))
        command("activate")
        return state.getJSONObject("result").getJSONObject("goal").getString("title")
    }

    /** Buys a plan and has the payment arrive, which only a test may do. */
    fun subscribe(session: JSONObject, plan: String) {
        val token = session.getString("access_token")
        val catalog = call("GET", "/api/v1/mobile/v3/catalog", null, token).getJSONObject("data")
        val product = (0 until catalog.getJSONArray("products").length()).map { catalog.getJSONArray("products").getJSONObject(it) }.first { it.getString("plan") == plan && it.getString("period") == "month" }
        val id = UUID.randomUUID().toString()
        call("POST", "/api/v1/mobile/checkout", JSONObject().put("order_id", id).put("product_id", product.getString("id")).put("expected_amount", product.getString("amount")).put("platform", "android"), token)
        call("POST", "/stub/orders/$id/paid")
    }

    /** Marks the stored account as just registered on this device, as AppModel.acceptAuthenticated does. */
    fun justRegistered(session: JSONObject) {
        val id = session.getJSONObject("account").getString("account_id")
        app.getSharedPreferences("ui", 0).edit().putString("starter:$id", "personalization").putBoolean("celebration:$id", false).commit()
    }

    /** Stores a session on the device as a sign-in would, so the next start restores it. */
    fun storeSession(session: JSONObject) {
        SecureStore(app).write("session", JSONObject(session.toString()).put("expires_at_ms", System.currentTimeMillis() + session.getLong("expires_in") * 1000))
    }
}
