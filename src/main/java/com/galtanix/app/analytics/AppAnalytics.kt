/*
 * Sets up AppMetrica reporting once, in the main process, and feeds events from an on-device
 * delivery journal into it. activate stores the shared preferences and installation id that drain
 * needs. identify and requestSync queue their work on a main-thread scope, and do nothing until
 * activate has succeeded. requestSync keeps only the newest Api and runs at most one drain loop.
 * Each drain builds a journal namespace for the installation and account, then passes
 * AnalyticsDelivery a sink, a check that the session has not changed, and a claim call to the
 * backend.
 */
package com.galtanix.app.analytics

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.galtanix.app.Account
import com.galtanix.app.Api
import com.galtanix.app.SecureStore
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import io.appmetrica.analytics.Revenue
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object AppAnalytics {
  // The key is a setting: the system property galtanix.appmetrica_key, else this placeholder.
  private val API_KEY = System.getProperty("galtanix.appmetrica_key", "YOUR_APPMETRICA_API_KEY")
  private const val ENVIRONMENT = "production"

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var preferences: SharedPreferences? = null
  private var installationId: String? = null
  private var initialized = false

  // Only the latest requested Api is kept; older requests are superseded.
  private var requestedApi: Api? = null
  private var drainJob: Job? = null

  fun activate(application: Application) {
    if (Application.getProcessName() != application.packageName) return // Only the main process initializes analytics.
    if (initialized) return
    try {
      val prefs = application.getSharedPreferences("appmetrica_delivery_v1", Context.MODE_PRIVATE)
      // Random installation id, persisted for the on-device delivery journal.
      val generatedInstallation = prefs.getString("installation_id", null)
        ?: UUID.randomUUID().toString().also {
          // commit writes at once; if it fails, check throws and the catch below leaves analytics
          // uninitialized.
          check(prefs.edit().putString("installation_id", it).commit())
        }
      // A missing or unreadable stored session only leaves the profile null; it does not stop
      // activation.
      val profileId = runCatching {
        SecureStore(application).read("session")?.optJSONObject("account")?.let { raw ->
          fun field(key: String): String? = if (raw.isNull(key)) null else raw.optString(key)
          analyticsProfileId(field("account_id"), field("username"), field("email"))
        }
      }.getOrNull()
      val configBuilder = AppMetricaConfig.newConfigBuilder(API_KEY)
        .withLocationTracking(false)
        // Revenue is reported explicitly from the delivery journal.
        .withRevenueAutoTrackingEnabled(false)
        .withAppEnvironmentValue("environment", ENVIRONMENT)
        .withAppEnvironmentValue("platform", "android")
      if (profileId != null) configBuilder.withUserProfileID(profileId)

      AppMetrica.activate(application, configBuilder.build())
      AppMetrica.enableActivityAutoTracking(application)
      // Set explicitly, even when there is no profile yet.
      AppMetrica.setUserProfileID(profileId)
      preferences = prefs
      installationId = generatedInstallation
      // Set last, so preferences and installationId are non-null whenever initialized is true.
      initialized = true
    } catch (error: Exception) {
      Log.w("GaltanixAnalytics", "Analytics initialization unavailable")
    }
  }

  private fun profileId(account: Account?): String? =
    analyticsProfileId(account?.id, account?.username, account?.email)

  // Does nothing before initialization; failures are swallowed.
  fun identify(account: Account?) {
    scope.launch {
      if (!initialized) return@launch
      runCatching { AppMetrica.setUserProfileID(profileId(account)) }
    }
  }

  // Records the latest Api and keeps at most one drain loop running; the loop
  // drains until no newer request is pending.
  fun requestSync(api: Api) {
    scope.launch {
      if (!initialized || api.account == null) return@launch
      // Stored before the running check, so a loop that is already running picks this Api up on
      // its next pass.
      requestedApi = api
      if (drainJob?.isActive == true) return@launch

      drainJob = scope.launch(start = CoroutineStart.LAZY) {
        while (true) {
          // Cleared before draining, so a request that arrives mid-drain causes one more pass.
          // Example: A is draining, then B and C arrive; after A only C is drained, and the loop
          // ends.
          val current = requestedApi ?: break
          requestedApi = null
          try {
            drain(current)
          } catch (error: CancellationException) {
            // Rethrows only if this loop itself was cancelled; a cancellation from inside drain is
            // swallowed and the loop continues.
            currentCoroutineContext().ensureActive()
          } catch (error: Exception) {
            // Failure details are not logged.
            Log.d("GaltanixAnalytics", "Analytics delivery deferred")
          }
        }
      }.also { it.start() }
    }
  }

  private suspend fun drain(api: Api) {
    // Each missing prerequisite ends the drain silently and does not throw.
    val account = api.account ?: return
    val profile = profileId(account) ?: return
    val sessionRevision = api.sessionRevision
    val store = preferences ?: return
    val installation = installationId ?: return
    // A blank account id falls back to the derived profile id as the journal identity.
    val journalIdentity = if (account.id.isBlank()) profile else account.id
    // SHA-256 gives 32 bytes, written as 64 lowercase hex characters, so each installation and
    // identity pair gets its own journal namespace.
    val namespace = MessageDigest.getInstance("SHA-256")
      .digest("https://api.service.example|$installation|$journalIdentity".toByteArray())
      .joinToString("") { "%02x".format(it) }
    val journal = PreferencesAnalyticsJournal(store, namespace)
    val sink = object : AnalyticsSink {
      override fun enqueue(event: PreparedAnalyticsEvent) {
        // The profile is set before each event.
        AppMetrica.setUserProfileID(profile)
        AppMetrica.reportEvent(event.event.name, event.parameters)
        // The event parameters are sent as the revenue payload.
        event.revenue?.let { revenue ->
          AppMetrica.reportRevenue(
            Revenue.newBuilder(revenue.micros, revenue.currency)
              .withQuantity(1)
              .withPayload(JSONObject(event.parameters).toString())
              .build(),
          )
        }
      }

      override fun flush() {
        AppMetrica.sendEventsBuffer()
      }
    }
    AnalyticsDelivery(ENVIRONMENT).drain(
      journal,
      sink,
      {
        // Stays true only while the session revision and profile match the values captured when
        // this drain started.
        api.sessionRevision == sessionRevision &&
          profileId(api.account) == profile
      },
    ) { acknowledgements ->
      val body = api.analyticsClaim(installation, acknowledgements)
      // getJSONArray, getJSONObject and getString throw on a missing field, so one malformed item
      // fails the whole claim.
      val backendEvents = body.getJSONArray("events")
      (0 until backendEvents.length()).map { index ->
        val item = backendEvents.getJSONObject(index)
        AnalyticsEvent(
          item.getString("event_id"),
          item.getString("name"),
          item.getString("occurred_at"),
          item.getJSONObject("parameters").toAnalyticsMap(),
        )
      }
    }
  }
}

/**
 * Entries whose value converts to null are left out of the map, not stored as null.
 */
internal fun JSONObject.toAnalyticsMap(): Map<String, Any> = keys()
    .asSequence()
    .mapNotNull { key -> analyticsValue(opt(key))?.let { key to it } }
    .toMap()

/**
 * Converts recursively and drops nulls and unsupported types inside arrays. Example:
 * {"a":1,"b":null,"c":[null,"x"]} becomes {a=1, c=[x]}.
 */
private fun analyticsValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toAnalyticsMap()
    is JSONArray -> (0 until value.length()).mapNotNull { index -> analyticsValue(value.opt(index)) }
    is String, is Number, is Boolean -> value
    else -> null
}
