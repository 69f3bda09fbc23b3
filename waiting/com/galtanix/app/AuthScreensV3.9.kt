/*
 * Renders the password-recovery page inside a column, choosing the heading, explanation, inputs
 * and buttons by a phase index: 0 email entry, 1 code entry, 2 new password, 3 done. All state
 * lives in AuthenticationFlow. The page only reads its fields and forwards edits and clicks to its
 * methods or helper functions, so whatever advances the phase happens there. Controls are disabled
 * while flow.busy is set, and a spinner with the model's busy text then appears at the bottom.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * phase must be 0 to 3 because it indexes the four-entry heading list directly.
 */
@Composable
private fun ColumnScope.passwordRecoveryPage(flow: AuthenticationFlow, phase: Int, codeFocus: FocusRequester, vm: AppModel) {
    // The icon switches to a check once flow.resetDone is set, independent of the phase value.
    IconGlyph(if (flow.resetDone) "check" else "key", 36.dp, T.blue)
    Text(
        listOf("Восстановление пароля", "Введите код из письма", "Создайте новый пароль", "Пароль изменён")[phase],
        modifier = Modifier.semantics {
            heading()
        },
        style = T.text(26, FontWeight.Bold)
    )
    Text(
        when (phase) {
            // When resetChallenge is null, the email the user typed is shown. The wording does not
            // reveal whether the account exists.
            1 -> "Если аккаунт с почтой ${flow.resetChallenge?.text("email", flow.resetEmail) ?: flow.resetEmail} существует, " +
                    "на неё отправлен шестизначный код. Он действует 10 минут. Проверьте также папку «Спам»."
            2 -> "Пароль должен содержать минимум 10 символов. После изменения войдите в аккаунт заново."
            3 -> "Теперь вы можете войти в Тризор с новым паролем."
            else -> "Укажите E-mail вашего аккаунта. Отправим код для смены пароля в приложении."
        },
        color = T.muted,
        style = T.text(16)
    )
    when (phase) {
        0 -> {
            // Edits go through emailChanged rather than being written straight into the flow.
            AuthInput("E-mail", "Введите E-mail", flow.resetEmail, { emailChanged(flow, it) },
                enabled = !flow.busy, keyboardType = KeyboardType.Email)
            Primary("Отправить код", !flow.busy, onClick = flow::sendResetCode)
        }
        1 -> {
            // autoFocus with codeFocus puts the cursor in the code field as soon as phase 1
            // appears.
            AuthInput("Код из письма", "000000", flow.resetCode, flow::updateResetCode,
                enabled = !flow.busy, keyboardType = KeyboardType.NumberPassword, focusRequester = codeFocus,
                autoFocus = true)
            // The retry link is offered only while flow.resetCodeRetry is true.
            if (flow.resetCodeRetry) {
                TextButton(onClick = flow::requestResetCodeRetry, enabled = !flow.busy,
                    content = { Text("Запросить код снова", fontWeight = FontWeight.SemiBold, maxLines = 2, textAlign = TextAlign.Center) })
            }
            ResendButton(flow.resetResendAt, !flow.busy, flow::resendResetCode)
            TextButton(onClick = flow::startOver, enabled = !flow.busy,
                content = { Text("Начать сначала", fontWeight = FontWeight.SemiBold, maxLines = 2, textAlign = TextAlign.Center) })
        }
        2 -> {
            AuthInput("Новый пароль", "Создайте пароль", flow.resetPassword, { passwordChanged(flow, it) },
                enabled = !flow.busy, password = true, revealable = true)
            Text(AuthPolicy.passwordHint(flow.resetPassword), color = T.muted, style = T.text(13))
            AuthInput("Повторите пароль", "Повторите пароль", flow.resetConfirmation, { confirmationChanged(flow, it) },
                enabled = !flow.busy, password = true, revealable = true)
            // The second-factor field appears only when the reset receipt carries totp_required as
            // true. A null receipt hides it.
            if (flow.resetReceipt?.optBoolean("totp_required") == true) {
                AuthInput("Двухфакторная защита", "Код 2FA или резервный код", flow.resetSecondFactor,
                    { secondFactorChanged(flow, it) }, enabled = !flow.busy)
            }
            Primary("Сохранить пароль", !flow.busy, onClick = flow::savePassword)
            // The dismissError link appears only in the password phase, and only while an error is
            // set.
            if (flow.error != null) TextButton(onClick = flow::dismissError, enabled = !flow.busy,
                content = { Text("Вернуться и проверить данные", fontWeight = FontWeight.SemiBold, maxLines = 2, textAlign = TextAlign.Center) })
        }
        // The final button takes no busy flag.
        3 -> Primary("Вернуться ко входу", onClick = flow::returnToLogin)
    }
    // Any error is shown below the controls in every phase.
    flow.error?.let { ErrorBox(it) }
    if (flow.busy) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        // Falls back to a generic waiting text when vm.busy is null.
        Text(vm.busy ?: "Секунду…", color = T.muted, style = T.text(13))
    }
}
