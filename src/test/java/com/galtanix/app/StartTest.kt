/*
 * Starts MainActivity through Harness and checks the route the start reaches: welcome with no
 * stored session, home with one, the connection screen while the backend is stopped, and an update
 * offer when the backend settings report a newer version.
 */
package com.galtanix.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galtanix.app.Harness.await
import com.galtanix.app.Harness.awaitRoute
import com.galtanix.stub.StubSettings
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start through MainActivity, as a phone starts it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = Harness.prepare()

    @After fun tearDown() = Harness.finish()

    @Test fun freshInstallShowsWelcome() {
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "welcome")
        rule.onNodeWithText("Регистрация").assertExists()
    }

    @Test fun unreachableBackendShowsConnectionAndRetryReachesWelcome() {
        Harness.storeSession(Harness.register())
        // The backend stops after registration, so the stored session cannot be checked at start;
        // the finally restarts it even when an assertion fails, so later tests find it running.
        Harness.backend.stop()
        try {
            val model = Harness.model(Harness.launch())
            rule.awaitRoute(model, "connection")
            rule.onNodeWithText("Нет связи с сервером").assertExists()
            Harness.backend.start()
            rule.onNodeWithText("Повторить").performClick()
            // Waits for the route to leave connection and busy to clear, then expects home, since
            // the stored session is still valid once the backend is back.
            rule.await { model.route != "connection" && model.busy == null }
            assertEquals("home", model.route)
        } finally { Harness.backend.start() }
    }

    @Test fun storedSessionOpensTheRouteGatePicks() {
        val session = Harness.register()
        Harness.storeSession(session)
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "home")
        assertEquals(session.getJSONObject("account").getString("email"), model.account?.email)
    }

    @Test fun newerVersionOnHealthOffersUpdateThatCanBeDismissed() {
        // These settings make the backend report version 3.1 and trigger the update offer; tapping
        // Later must remove the banner.
        Harness.backend.settings = StubSettings(latestVersion = "3.1", latestVersionCode = 10)
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "welcome")
        rule.await { model.updates.available != null }
        rule.onNodeWithText("Доступна версия 3.1").assertExists()
        rule.onNodeWithText("Позже").performClick()
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithText("Доступна версия 3.1").fetchSemanticsNodes().size)
    }
}
