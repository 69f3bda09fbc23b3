package com.galtanix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** The profile tab: the account, its settings, support, the community reward and logout. */
@Composable
fun ProfileTab(model: AppModel) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
) {
    LaunchedEffect(Unit) { loadCommunityReward(model.support) }
    AccountContent(model)
}

/** The account route: the same page, refreshed by AppModel.open("account"). */
@Composable
fun AccountScreen(model: AppModel) = Page("Аккаунт", onBack = model::back) { AccountContent(model) }

@Composable
private fun ColumnScope.AccountContent(model: AppModel) {
    val support = model.support
    val context = LocalContext.current
    // The community link opens once in the browser; a failure to open it is reported.
    LaunchedEffect(support.communityURL) {
        val url = support.communityURL ?: return@LaunchedEffect
        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); support.consumeCommunityURL() }
        catch (_: Exception) { support.consumeCommunityURL(); support.communityOpenFailed() }
    }
    model.account?.let { account ->
        Headline(account.name)
        Muted(account.email)
        Muted(if (account.totp) "Двухфакторная защита включена" else "Двухфакторная защита выключена")
    }
    SurfaceCard {
        Text("Тариф: ${model.entitlement.title}", style = T.text(16, FontWeight.SemiBold))
        TextButton(onClick = { model.billing.showPlans() }) { Text("Тарифы", color = T.blue) }
        TextButton(onClick = { model.billing.open("tokens") }) { Text("Токены: ${model.balanceText}", color = T.blue) }
    }
    SurfaceCard {
        TextButton(onClick = EditProfileAction(model)) { Text("Редактировать профиль", color = T.blue) }
        TextButton(onClick = { model.open("security") }) { Text("Безопасность", color = T.blue) }
        TextButton(onClick = { model.open("notifications") }) { Text("Уведомления", color = T.blue) }
        TextButton(onClick = { model.open("password") }) { Text("Сменить пароль", color = T.blue) }
        TextButton(onClick = { model.open("delete") }) { Text("Удалить аккаунт", color = T.red) }
    }
    SurfaceCard(onClick = { model.open("support") }, content = feedbackRowContent)
    SurfaceCard(onClick = support::communityTap) {
        Text("Сообщество в Telegram", style = T.text(16, FontWeight.SemiBold))
        Muted(if (support.claimed == true) "Бонус получен" else "+${support.reward} токенов за вступление")
        support.communityNotice?.let { Text(it, color = T.green, style = T.text(14)) }
        support.communityError?.let { Text(it, color = T.red, style = T.text(14)) }
    }
    Secondary("Выйти", model.busy == null, onClick = model::logout)
}

/** Two-factor protection: setup with the shown secret, confirmation, recovery codes, disabling. */
@Composable
fun SecurityScreen(model: AppModel) = Page("Безопасность", onBack = model::back) {
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val account = model.account
    when (model.securityStep) {
        "setup" -> {
            Muted("Добавьте ключ в приложение-аутентификатор и введите код из него.")
            SurfaceCard { Text(model.securityData.text("secret"), style = T.text(18, FontWeight.SemiBold)) }
            Field("Код из приложения", code, { code = it }, keyboard = KeyboardType.Number)
            Primary("Подтвердить", code.isNotBlank() && model.busy == null) { model.securityConfirm(code); code = "" }
        }
        "codes" -> {
            // The codes are shown with screenshots blocked, and the block is lifted when they leave the screen.
            val window = (LocalContext.current as? Activity)?.window
            DisposableEffect(window) {
                window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                windowFlagDisposable(window)
            }
            Muted("Сохраните резервные коды. Каждый подходит для входа один раз.")
            SurfaceCard { model.recoveryCodes.forEach { Text(it, style = T.text(17, FontWeight.SemiBold)) } }
            Primary("Готово") { model.securityStep = "overview" }
        }
        else -> if (account?.totp == true) {
            Muted("Защита включена. Осталось резервных кодов: ${account.recovery}.")
            Field("Пароль", password, { password = it }, password = true)
            Field("Код 2FA", code, { code = it }, keyboard = KeyboardType.Number)
            Primary("Новые резервные коды", model.busy == null) { model.regenerateCodes(password, code) }
            Secondary("Отключить защиту", model.busy == null) { model.securityDisable(password, code) }
        } else {
            Muted("Вход будет требовать код из приложения-аутентификатора.")
            Primary("Подключить защиту", model.busy == null, onClick = SecurityStartAction(model))
        }
    }
}

@Composable
fun PasswordScreen(model: AppModel) = Page("Смена пароля", onBack = model::back) {
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    Field("Текущий пароль", old, { old = it }, password = true)
    Field("Новый пароль", new, { new = it }, password = true)
    Muted(AuthPolicy.passwordHint(new))
    Primary("Сменить пароль", old.isNotEmpty() && AuthPolicy.passwordError(new) == null && model.busy == null) { model.changePassword(old, new) }
}

@Composable
fun DeleteAccountScreen(model: AppModel) = Page("Удаление аккаунта", onBack = model::back) {
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    Muted("Цели, планы и токены будут удалены без возможности восстановления.")
    Field("Пароль", password, { password = it }, password = true)
    if (model.account?.totp == true) Field("Код 2FA", code, { code = it }, keyboard = KeyboardType.Number)
    Primary("Удалить аккаунт", password.isNotEmpty() && model.busy == null, color = T.red) { model.deleteAccount(password, code) }
}

/** Feedback to support: a draft kept across restarts, sent once and answered with a receipt. */
@Composable
fun SupportScreen(model: AppModel) = Page("Обратная связь", onBack = SupportBackAction(model)) {
    val support = model.support
    LaunchedEffect(Unit) { support.attach() }
    support.receipt?.let {
        Headline("Спасибо!")
        Muted("Сообщение получено. Номер обращения: ${it.text("submission_id")}")
        Primary("Новое сообщение", onClick = support::newMessage)
        return@Page
    }
    Muted("Расскажите, что улучшить. За полезный отзыв начислим от 100 токенов.")
    Field("Сообщение", support.text, SupportEditAction(support), multiline = true, minLines = 6, enabled = !support.sending && support.pending == null)
    Muted(SupportPolicy.hint(support.text))
    support.error?.let { ErrorBox(it) }
    if (support.corruptDraft) Secondary("Удалить повреждённый черновик", onClick = support::discardDamagedDraft)
    Primary(if (support.pending != null) "Отправить ещё раз" else "Отправить", support.canSend, onClick = SupportSubmitAction(support))
}
