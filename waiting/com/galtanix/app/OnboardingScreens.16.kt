package com.galtanix.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Reward row and footer action of the completion page.
@Composable
private fun CompletionPage(c: OnboardingController, awarded: Boolean) {
    SurfaceCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Получено ${c.reward}", color = T.blue, style = T.text(24, FontWeight.Bold))
            Spacer(Modifier.width(10.dp))
            // The content description lets screen readers announce the token icon beside the
            // amount.
            Image(painterResource(R.drawable.galtanix_token), "Токены", Modifier.size(44.dp))
        }
    }
    InterviewFooter {
        // The label reads "К моему плану" only when both c.profile and awarded are false.
        // Otherwise it shows "Отлично". The button stays disabled while c.canContinue is false, so
        // finish cannot run early.
        Primary(
            label = if (!c.profile && !awarded) "К моему плану" else "Отлично",
            enabled = c.canContinue,
            onClick = c::finish
        )
    }
}

@Composable
private fun InterviewUnavailable(c: OnboardingController) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
        // Retry is handled by the controller. This screen keeps no state of its own.
        ErrorBox("Не удалось прочитать анкету. Ваш прогресс сохранён на сервере.", c::retry)
    }
}
