/*
 * Holds the authentication screen's event handlers and small text pieces. Input handlers write
 * typed values into an AuthenticationFlow and report each edit by a field key, while navigation
 * handlers go through AppModel. ResendButton runs a once-per-second clock until a deadline and
 * passes the time to AuthPolicy for the seconds shown, enabling the click only once that reaches
 * zero.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay

/** Возвращает назад внутри формы, а если некуда — на приветственный экран. */
fun onBackClick(flow: AuthenticationFlow, vm: AppModel) {
    // A busy flow ignores the click entirely, and back() is never called then; welcome is reached
    // only when back() returns false.
    if (!flow.busy && !flow.back()) vm.navigate("welcome")
}

fun SemanticsPropertyReceiver.headingSemantics() { heading() }

@Composable
private fun RowScope.recoveryLinkText(flow: AuthenticationFlow) {
    Text(if (flow.useRecovery) "Ввести код из приложения" else "Потеряли доступ? Код восстановления")
}

/** Читает данные формы в состояние. */
fun onEmailChanged(isRegister: Boolean, flow: AuthenticationFlow, value: String) {
    // Register mode writes email and login mode writes login, but both report the edit under the
    // same "email" key.
    if (isRegister) flow.email = value else flow.login = value; flow.edited("email")
}

fun onPasswordChanged(flow: AuthenticationFlow, value: String) { flow.password = value; flow.edited("password") }

fun onPromoChanged(flow: AuthenticationFlow, value: String) { flow.promo = value; flow.edited("promo") }

fun onShowPromoClick(flow: AuthenticationFlow) { flow.showPromo = true }

fun onEmailMarketingChanged(flow: AuthenticationFlow, checked: Boolean) { flow.emailMarketing = checked }

/** Меняет режим экрана. */
fun onSwitchModeClick(vm: AppModel, isRegister: Boolean) {
    // Always opens the opposite mode: register leads to login and login leads to register.
    vm.showAuth(if (isRegister) "login" else "register")
}

@Composable
private fun RowScope.switchModeLabel(isRegister: Boolean) {
    Text(if (isRegister) "Есть аккаунт? Войти" else "Нет аккаунта? Создать",
        style = T.text(14, FontWeight.SemiBold),
        textAlign = TextAlign.Center)
}

/** Кнопка повторной отправки кода, доступная только после истечения срока deadline. */
@Composable
fun ResendButton(deadline: Long, enabled: Boolean, onClick: () -> Unit) {
    // Keyed on deadline, so a new deadline resets the clock to the current time.
    val nowValue = remember(deadline) { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(deadline) {
        // The loop ends once the clock passes the deadline, so ticking stops after the wait is
        // over.
        while (nowValue.longValue < deadline) {
            delay(1_000)
            nowValue.longValue = System.currentTimeMillis()
        }
    }
    val seconds = AuthPolicy.resendSeconds(deadline, nowValue.longValue)
    // The button needs both the caller's enabled flag and a zero seconds value.
    TextButton(onClick, enabled = enabled && seconds == 0) {
        resendButtonContent(seconds)
    }
}

@Composable
private fun RowScope.resendButtonContent(seconds: Int) {
    Text(
        if (seconds == 0) "Отправить код повторно" else "Отправить повторно через $seconds сек.",
        style = T.text(14, FontWeight.SemiBold),
        textAlign = TextAlign.Center)
}
