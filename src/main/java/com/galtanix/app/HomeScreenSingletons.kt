/*
 * Defines fixed Compose content for home-screen pieces: a goal-selection header, button labels, a
 * two-part explanation (title and scrollable body), lazy-list items and a feedback row. Each is a
 * top-level val, so callers share one lambda object instead of building the UI inline. The
 * receiver type decides where each lambda fits: ColumnScope and RowScope content goes into a
 * column or a row-based slot, LazyItemScope content becomes a lazy-list item, and receiverless
 * lambdas fill plain slots. None takes arguments, so all text and styling is fixed here.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal val selectGoalHeader: @Composable ColumnScope.() -> Unit = {
    Text("Выберите активную цель", style = T.text(18, FontWeight.Bold))
    Muted("Подписка закончилась. Продолжите одну цель бесплатно; остальные сохранятся на паузе.")
}

internal val breakdownButtonLabel: @Composable RowScope.() -> Unit = {
    HomeText("Разбор за токены. Как это работает?", 12, color = T.muted)
}

internal val regenerateButtonLabel: @Composable RowScope.() -> Unit = {
    HomeText("Сформировать заново", 13, color = T.blue)
}

internal val howItWorksTitle: @Composable () -> Unit = {
    Text("Как работает «Разобрать»?")
}

/**
 * Turns off the IDE spell-check inspection for the Russian literals in this lambda.
 */
@Suppress("SpellCheckingInspection")
internal val howItWorksContent: @Composable () -> Unit = {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Uses a single Text with "\n\n" for paragraph breaks. The verticalScroll column above
        // keeps the end reachable when the slot's height is smaller than the text.
        Text("Трезор разложит действие на простые и понятные шаги или предложит более лёгкий способ его выполнения.\n\nЗа разбор расходуются токены. Их количество зависит от сложности ответа и становится известно после выполнения.\n\nЕсли токенов окажется недостаточно, баланс может стать отрицательным.")
    }
}

internal val understoodButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Понятно")
}

internal val subscriptionBenefitsButtonLabel: @Composable RowScope.() -> Unit = {
    HomeText("Что даёт подписка", 16, FontWeight.SemiBold, T.blue)
}

/**
 * Centers the icon and two lines, with 10dp between them. The 50dp top padding lowers the block
 * from the top of the list.
 */
internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 50.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconGlyph("chat", 34.dp, T.blue)
        HomeText("Спросите что угодно", 19, FontWeight.Bold, textAlign = TextAlign.Center)
        HomeText("Ассистент видит вашу цель, план и то, как проходят дни. Диалог начинается заново каждый день.", 15, color = T.muted, textAlign = TextAlign.Center)
    }
}

/**
 * Takes only 1dp, so the list gets an item with almost no visible height.
 */
internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(1.dp))
}

internal val restoreQueryButtonLabel: @Composable RowScope.() -> Unit = {
    HomeText("Восстановить сохранённый запрос", 13, color = T.blue)
}

/**
 * Places the icon, an 8dp gap and the label in call order, laid out by the caller's row.
 */
internal val changePrioritiesButtonLabel: @Composable RowScope.() -> Unit = {
    IconGlyph("arrow.up.arrow.down", 20.dp, T.blue)
    Spacer(Modifier.width(8.dp))
    Text("Изменить приоритеты", style = T.text(15, FontWeight.SemiBold))
}

/**
 * The 40dp minimum keeps the row's height even when its content is shorter.
 */
internal val feedbackRowContent: @Composable ColumnScope.() -> Unit = {
    Row(
        Modifier.heightIn(min = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 36dp box is wider than the 28dp icon, so the icon sits centered in a fixed-width
        // leading column.
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
            HeadsetSupportIcon(28.dp)
        }
        // weight(1f) gives the text column all remaining width, which pushes the chevron to the
        // far end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Обратная связь/отзыв", color = T.blue, style = T.text(17, FontWeight.SemiBold))
            // The surface comes before the padding, so the 7dp and 5dp insets sit inside the badge
            // background.
            Text(
                "от +100Т",
                modifier = Modifier
                    .iosSurface(T.soft, 12.dp, true)
                    .padding(horizontal = 7.dp, vertical = 5.dp)
                    .clearAndSetSemantics {
                        // Replaces the short "+100Т" badge with a full spoken phrase for screen
                        // readers.
                        contentDescription = "Награда от 100 токенов за полезную обратную связь"
                    },
                color = T.blue,
                style = T.text(14, FontWeight.SemiBold)
            )
        }
        IconGlyph("chevron.right", 14.dp, T.muted)
    }
}
