/*
 * Helpers for the authentication screens: two functions switch the AppModel into its register or
 * login view by passing a mode string to showAuth, and PrivacyLink draws a centered caption above
 * a tappable link that opens the privacy page. None of them holds state; what is shown is decided
 * by the AppModel passed in.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Welcome screen title is exposed to accessibility services as a heading
private fun markHeading(receiver: SemanticsPropertyReceiver) = receiver.heading()
/**
 * The mode is a plain string, so a misspelling still compiles; keeping both spellings in these two
 * helpers avoids repeating them at call sites.
 */
private fun showRegister(vm: AppModel) = vm.showAuth("register")
private fun showLogin(vm: AppModel) = vm.showAuth("login")

@Composable private fun PrivacyLink() {
    // The handler is read here because a CompositionLocal can only be read during composition, not
    // later inside the onClick lambda.
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        Text("Как мы обрабатываем ваши данные", color = T.muted, style = T.text(12), textAlign = TextAlign.Center)
        TextButton(
            // Failures to open the link (e.g. no browser installed) are ignored
            onClick = { runCatching { uriHandler.openUri("https://test.app.example/privacy") } },
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
            content = { Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, tint = T.accent, modifier = Modifier.size(13.dp)); Spacer(Modifier.width(4.dp)); Text("https://test.app.example/privacy", color = T.accent, style = T.text(12, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
    }
}
