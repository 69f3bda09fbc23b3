/*
 * Renders a reminder card while a paid, unexpired entitlement nears its end, with a close button
 * and, if the account may purchase, a renewal button. A minute clock recomputes the remaining days
 * and the dismissal key from SubscriptionExpiryPolicy, and a missing account, date or day count
 * hides the card. A dismissal is saved both to preferences and to local state, so it lasts across
 * launches and also hides the card at once.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId

/** Shows a dismissible reminder before a paid plan ends; a dismissal is stored in preferences under the policy's key. */
@Composable
fun SubscriptionExpiryBannerAndroid(vm: AppModel) {
  var now by remember { mutableStateOf(Instant.now()) }
  var dismissed by remember { mutableStateOf<String?>(null) }
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val owner = vm.account?.id
  val expiry = vm.entitlement.until
  // This sits before the early returns so the clock keeps ticking while the card is hidden, and it
  // restarts when the account, the expiry or the lifecycle changes.
  LaunchedEffect(owner, expiry, lifecycle) {
    // The clock only ticks while the screen is resumed, so a paused screen does no work.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      while (true) {
        now = Instant.now()
        delay(60_000)
      }
    }
  }
  val accountID = vm.account?.id ?: return
  val date = SubscriptionExpiryPolicy.date(vm.entitlement.until) ?: return
  if (vm.entitlement.plan == "free" || vm.entitlement.expired) return
  val zone = ZoneId.systemDefault()
  val days = SubscriptionExpiryPolicy.days(date, now, zone) ?: return
  // The key depends on now, so a stored dismissal holds only while the policy keeps returning the
  // same key.
  val key = SubscriptionExpiryPolicy.key(accountID, date, now, zone)
  // Preferences are not observable state, so setting dismissed is what makes the card disappear
  // right after a tap.
  if (dismissed == key || vm.preferences.getBoolean(key, false)) return
  SurfaceCard(padding = 10.dp) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      Text(
        when (days) {
          // A days value of 0 or 1 gets a specific message, and any other value gets the generic
          // one.
          0 -> "Подписка заканчивается сегодня"
          1 -> "Подписка заканчивается завтра"
          else -> "Подписка скоро закончится"
        },
        Modifier.weight(1f),
        color = T.ink,
        style = T.text(16, FontWeight.Bold)
      )
      TextButton(
        onClick = {
          vm.preferences.edit().putBoolean(key, true).apply()
          dismissed = key
        },
        modifier = Modifier
          .size(44.dp)
          .semantics { contentDescription = "Скрыть напоминание до завтра" },
        contentPadding = PaddingValues(0.dp)
      ) {
        IconGlyph("close", 20.dp, T.muted)
      }
    }
    Text(
      "Ваш тариф действует до ${displayDate(vm.entitlement.until)}. После окончания останется одна активная цель.",
      color = T.muted,
      style = T.text(13)
    )
    if (vm.account?.canPurchase == true) TextButton(
      {
        val current = vm.entitlement.plan
        // A pro or max plan renews that same plan, and any other plan opens the plan list.
        if (current in listOf("pro", "max")) vm.billing.choose(current) else vm.billing.showPlans()
      },
      contentPadding = PaddingValues(0.dp)
    ) {
      Text("Продлить подписку", color = T.purple, style = T.text(13, FontWeight.Bold))
    }
  }
}
