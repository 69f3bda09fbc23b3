/*
 * Builds a welcome screen with a full-width picture at the top and a bottom-aligned block of
 * headline, pitch text and two actions drawn over it. The outer constraints box supplies the
 * screen height, which the scroll column uses as its minimum height. The two buttons only hand the
 * shared AppModel to onRegisterClick and onLoginClick, and the composable keeps no state of its
 * own.
 */
package com.galtanix.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable fun WelcomeV3Screen(vm:AppModel) {
    // Фоновое фото сверху; контент прижат к низу экрана через
    // heightIn(min = maxHeight) и остаётся прокручиваемым на низких экранах.
    BoxWithConstraints(Modifier.fillMaxSize().background(T.bg)) {
        // Captured so the scroll column's minimum equals the visible height: an 800 dp tall screen
        // gives a column at least 800 dp tall.
        val h = maxHeight
        // Drawn first, so the later Column paints over it; FillWidth keeps the aspect ratio, so
        // the image height depends on screen width.
        Image(
            painter = painterResource(R.drawable.welcome_bg), contentDescription = null,
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            contentScale = ContentScale.FillWidth
        )
        // verticalScroll lets the height be unbounded, and heightIn then keeps it at least one
        // screen tall so Arrangement.Bottom has room; taller content simply scrolls.
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .heightIn(min = h),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // The background is set before the padding, so the fade from transparent also covers
            // the 40 dp above the headline.
            Column(
                Modifier.fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, T.bg)))
                    .padding(horizontal = 24.dp)
                    .padding(top = 40.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("К цели с\nудовольствием",
                    modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = false) { subtitleSemantics() },
                    style = T.text(30, FontWeight.Bold),
                    textAlign = TextAlign.Center
                )
                Text("Тризор превратит вашу цель в понятные действия на каждый день и будет подстраивать план под вас, чтобы вы не просто знали, что делать, а действительно делали.", color = T.muted, textAlign = TextAlign.Center, style = T.text(17))
                // With 14 dp spacing on both sides, the gap between the pitch text and the button
                // becomes 14 + 4 + 14 = 32 dp.
                Spacer(Modifier.height(4.dp))
                Primary("Регистрация") { onRegisterClick(vm) }
                TextButton(onClick = { onLoginClick(vm) }) { Text("Войти, если есть аккаунт", color = T.muted, fontWeight = FontWeight.SemiBold) }
                PrivacyLink()
            }
        }
    }
}
