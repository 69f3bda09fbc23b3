/*
 * Drives MainActivity under Robolectric and a Compose rule against Harness.backend to check three
 * flows. First, the notifications intro requests POST_NOTIFICATIONS and a device record is added
 * or removed as the switch changes. Second, a delivered push for the signed-in account becomes one
 * notification that reopens home. Third, analytics events queued on the backend are reported and
 * acknowledged once. The three UI tests store a registered session before launch, then poll with
 * rule.await until model flags and backend state agree. The last test calls PushPolicy directly
 * and launches nothing.
 */
package com.galtanix.app

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galtanix.app.Harness.await
import com.galtanix.app.Harness.awaitRoute
import com.galtanix.app.Harness.tap
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Reminders and pushes, and analytics events claimed from the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotificationsTest {
    /**
     * An empty compose rule hosts no content of its own: the tests launch MainActivity through
     * Harness and use the rule only to find nodes, click and wait for idle.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = Harness.prepare()

    @After fun tearDown() = Harness.finish()

    private fun tap(text: String) = rule.tap(text)

    /**
     * Fetches the whole /stub/devices listing on every call and keeps only records whose
     * account_id matches, so other accounts' devices never count and the result can be polled
     * inside rule.await.
     */
    private fun devices(account: String) = Harness.call("GET", "/stub/devices").getJSONObject("data").getJSONArray("devices")
        .let { list -> (0 until list.length()).map { list.getJSONObject(it) }.filter { it.getString("account_id") == account } }

    /**
     * Read anew on each access through Robolectric's shadow of NotificationManager, so it reflects
     * everything posted up to that moment.
     */
    private val notifications get() = shadowOf(Harness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test fun theIntroAsksForPermissionEnablingRegistersTheDeviceAndDisablingRemovesIt() {
        val session = Harness.register()
        val id = session.getJSONObject("account").getString("account_id")
        Harness.addGoal(session, "Медитировать по десять минут каждое утро в течение месяца")
        Harness.storeSession(session)
        // commit writes synchronously, so this per-account flag is on disk before the activity
        // starts; it is what makes the launch below reach notifications_intro.
        Harness.app.getSharedPreferences("ui", 0).edit().putBoolean("notifications_intro_pending:$id", true).commit()
        val scenario = Harness.launch()
        val model = Harness.model(scenario)
        rule.awaitRoute(model, "notifications_intro")
        tap("Включить уведомления")
        // Robolectric records the permission request instead of showing a dialog, so the test
        // checks it, grants the permission itself and feeds the result back with the same request
        // code; 0 is PackageManager.PERMISSION_GRANTED.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions.single())
            shadowOf(Harness.app).grantPermissions("android.permission.POST_NOTIFICATIONS")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        }
        rule.awaitRoute(model, "home")
        // The route reaches home before registration is settled, so the test waits for busy to
        // clear and a device to exist before reading enabled.
        rule.await { !model.notifications.busy && devices(id).isNotEmpty() }
        assertTrue(model.notifications.enabled)
        assertEquals("fid", devices(id).single().getString("token_kind"))
        model.open("notifications")
        rule.awaitRoute(model, "notifications")
        model.notifications.changeEnabled(false)
        rule.await { !model.notifications.busy && devices(id).isEmpty() }
        // A switch flipped back while the server is still answering the first request: the
        // server ends up matching the last choice.
        flipWhileInFlight(model, true) { devices(id).isNotEmpty() }
        // After setting the switch on and then off during the request, the expected end state is
        // no device; the next calls run the opposite order and expect a device to remain.
        rule.await { !model.notifications.busy && devices(id).isEmpty() }
        model.notifications.changeEnabled(true)
        rule.await { !model.notifications.busy && devices(id).isNotEmpty() }
        flipWhileInFlight(model, false) { devices(id).isEmpty() }
        rule.await { !model.notifications.busy && devices(id).isNotEmpty() }
    }

    /** Sets the switch, lets the request reach the stand-in but not its answer reach the app, then sets it back. */
    private fun flipWhileInFlight(model: AppModel, value: Boolean, reached: () -> Boolean) {
        model.notifications.changeEnabled(value)
        // Idling the main looper lets the change send its request; the loop below then reads the
        // server directly with real sleeps and does not idle the looper again, so the reply is not
        // yet processed when the switch flips back.
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 10_000
        // Fails once 10 seconds pass without the server showing the first value.
        while (!reached()) { assertTrue(System.currentTimeMillis() < deadline); Thread.sleep(5) }
        model.notifications.changeEnabled(!value)
    }

    @Test fun aPushForTheAccountShowsOnceAndOpensHome() {
        val session = Harness.register()
        val id = session.getJSONObject("account").getString("account_id")
        shadowOf(Harness.app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        Harness.storeSession(session)
        // Marks push as enabled for this account before launch; the await below waits until
        // bound_owner equals the account id before any message is delivered.
        Harness.app.getSharedPreferences("push", 0).edit().putBoolean("enabled:$id", true).commit()
        val scenario = Harness.launch()
        val model = Harness.model(scenario)
        rule.awaitRoute(model, "home")
        rule.await { model.notifications.enabled && !model.notifications.busy && Harness.app.getSharedPreferences("push", 0).getString("bound_owner", null) == id }
        val push = mapOf("account_id" to id, "event_id" to "evt-1", "title" to "Итоги дня", "body" to "Пора подвести итоги")
        // The same event_id arrives twice and a message for another account once, yet only one
        // notification may result, so both repeated event ids and other accounts' pushes must be
        // dropped.
        FirebaseMessagingService.deliver(Harness.app, RemoteMessage(push))
        FirebaseMessagingService.deliver(Harness.app, RemoteMessage(push))
        FirebaseMessagingService.deliver(Harness.app, RemoteMessage(push + ("account_id" to "someone-else") + ("event_id" to "evt-2")))
        assertEquals(1, notifications.size)
        // The shadow of the notification's PendingIntent gives the Intent a tap would start, which
        // must name home as notification_destination.
        val tapIntent = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals("home", tapIntent.getStringExtra("notification_destination"))
        // Tapping the notification starts the app with its intent, which opens home.
        Harness.finish()
        // Launched with the saved intent after Harness.finish, so the app starts fresh from the
        // tap; the test closes this scenario itself.
        val opened = androidx.test.core.app.ActivityScenario.launch<MainActivity>(tapIntent)
        val reopened = Harness.model(opened)
        rule.await { reopened.route == "home" && reopened.tab == "home" && reopened.busy == null }
        opened.close()
    }

    @Test fun eventsTheBackendQueuesAreReportedAndAcknowledgedOnce() {
        val session = Harness.register()
        val email = session.getJSONObject("account").getString("email")
        Harness.storeSession(session)
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "home")
        fun queue() = Harness.call("GET", "/stub/analytics?email=$email").getJSONObject("data")
        // Exactly one event gets acknowledged without any action beyond reaching home; its id is
        // then looked up in the delivery journal the app keeps in SharedPreferences.
        rule.await { queue().getJSONArray("acknowledged").length() == 1 }
        val event = queue().getJSONArray("events").getJSONObject(0).getString("event_id")
        val journal = Harness.app.getSharedPreferences("appmetrica_delivery_v1", 0).all
        // Journal values are string sets keyed by suffix: the event must sit in a .processed set
        // and in no .pending_ack set, so nothing is still waiting to be acknowledged.
        assertTrue(journal.entries.any { it.key.endsWith(".processed") && event in (it.value as Set<*>) })
        assertTrue(journal.entries.none { it.key.endsWith(".pending_ack") && event in (it.value as Set<*>) })
        // Coming to the foreground again must not acknowledge the same event a second time; the
        // count stays at 1.
        model.foreground()
        rule.await { model.busy == null }
        assertEquals(1, queue().getJSONArray("acknowledged").length())
    }

    @Test fun pushPolicyShowsOnlyTheBoundSignedInOwnersMessagesWithPermission() {
        // Only the case with all three ids equal and both flags true passes; a different first or
        // third id, either flag false, or all ids null is refused.
        assertTrue(PushPolicy.mayDisplay("a", "a", "a", true, true))
        assertFalse(PushPolicy.mayDisplay("b", "a", "a", true, true))
        assertFalse(PushPolicy.mayDisplay("a", "a", "b", true, true))
        assertFalse(PushPolicy.mayDisplay("a", "a", "a", false, true))
        assertFalse(PushPolicy.mayDisplay("a", "a", "a", true, false))
        assertFalse(PushPolicy.mayDisplay(null, null, null, true, true))
        // Remembering "y" again in [y, x] gives [x, y]: the existing entry is removed and re-added
        // at the end.
        assertEquals(listOf("x", "y"), PushPolicy.rememberEvent(listOf("y", "x"), "y"))
        // 128 remembered ids plus one new one still give 128, so the list is capped at that size.
        assertEquals(128, PushPolicy.rememberEvent((1..128).map(Int::toString), "new").size)
    }
}
