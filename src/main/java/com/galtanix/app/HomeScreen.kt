package com.galtanix.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

/** Text in the home screen's sizes, as HomeScreenSingletons' labels use it. */
@Composable
internal fun HomeText(text: String, size: Int, weight: FontWeight = FontWeight.Normal, color: Color = T.ink, textAlign: TextAlign? = null) =
    Text(text, color = color, style = T.text(size, weight), textAlign = textAlign)

/** The support row's icon. */
@Composable
internal fun HeadsetSupportIcon(size: Dp) = IconGlyph("support", size, T.blue)

/** A goal's progress as a ring: the track, then the filled arc from the top. */
@Composable
fun ProgressRing(fraction: Float, size: Dp, stroke: Dp, color: Color) = Canvas(Modifier.size(size)) {
    val width = stroke.toPx()
    val arc = Size(this.size.width - width, this.size.height - width)
    drawArc(T.tint(color, 16), 0f, 360f, false, Offset(width / 2, width / 2), arc, style = Stroke(width))
    drawArc(color, -90f, 360f * fraction.coerceIn(0f, 1f), false, Offset(width / 2, width / 2), arc, style = Stroke(width, cap = StrokeCap.Round))
}

private val tabs = listOf("home" to "Сегодня", "goals" to "Цели", "chat" to "Ассистент", "profile" to "Профиль")

/** The home route: the tab's content above the tab bar. */
@Composable
fun HomeScreen(model: AppModel) = Column(Modifier.fillMaxSize()) {
    Box(Modifier.weight(1f).fillMaxWidth()) {
        when (model.tab) {
            "goals" -> GoalsTab(model)
            "chat" -> ChatTab(model)
            "profile" -> ProfileTab(model)
            else -> DayTab(model)
        }
    }
    Row(Modifier.fillMaxWidth().background(T.card).padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        tabs.forEach { (key, label) ->
            val selected = model.tab == key || (key == "home" && model.tab == "day")
            TextButton(onClick = { model.mainTab(key) }) { Text(label, color = if (selected) T.blue else T.muted, style = T.text(14, FontWeight.SemiBold)) }
        }
    }
}

@Composable
private fun DayTab(model: AppModel) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
) {
    SubscriptionExpiryBannerAndroid(model)
    if (model.homeFlow.focus.optBoolean("needs_selection")) SurfaceCard(onClick = { model.open("goal_focus") }, content = selectGoalHeader)
    Headline(if (model.readOnly) displayDate(model.selectedDate) else "Сегодня")
    DayStrip(model)
    if (model.readOnly) Muted(if (model.selectedDate < model.today) "Прошедший день: только просмотр." else "Предстоящий день: только просмотр.")
    model.planningError?.let { ErrorBox(it, retryLastAction(model)) }
    model.reportReadError?.let { Muted(it) }
    val tasks = model.visibleTasks
    if (tasks.isEmpty()) Muted(if (model.goals.isEmpty()) "Поставьте цель, и здесь появятся действия на каждый день." else "На этот день действий нет.")
    model.goals.forEach { goal ->
        val own = tasks.filter { it.goalId == goal.id }
        if (own.isNotEmpty()) {
            Text(goal.title, color = T.goal(goal.slot), style = T.text(15, FontWeight.SemiBold))
            own.forEach { TaskCard(model, it) }
        }
    }
    if (!model.readOnly && model.canClose) {
        if (model.reported) Muted("День закрыт. Итоги сохранены.")
        else Primary("Подвести итоги дня", model.busy == null, onClick = model::beginReport)
    }
    if (model.goals.isEmpty()) Primary("Поставить цель", model.busy == null, onClick = model::beginOnboarding)
}

/** Today and three days either side, each opened on tap; a closed day is marked. */
@Composable
private fun DayStrip(model: AppModel) = Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    val today = LocalDate.parse(model.today)
    (-3L..3L).map { today.plusDays(it) }.forEach { date ->
        val key = date.toString()
        val chosen = key == model.selectedDate
        Column(
            Modifier.pressable { model.selectDate(date) }.iosSurface(if (chosen) T.blue else T.card, 12.dp).padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("${date.dayOfMonth}", color = if (chosen) Color.White else T.ink, style = T.text(16, FontWeight.SemiBold))
            Text(if (key in model.reportedDates) "✓" else " ", color = if (chosen) Color.White else T.green, style = T.text(12))
        }
    }
}

@Composable
private fun TaskCard(model: AppModel, task: DayTask) = SurfaceCard {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.semantics { contentDescription = "Выполнено: ${task.title}" }.pressable(!model.readOnly && model.busy == null) { model.toggle(task) }) { ChoiceIndicator(task.done, true) }
        Column(Modifier.weight(1f)) {
            Text(task.title, style = T.text(16, FontWeight.SemiBold))
            if (task.time.isNotBlank()) Muted(task.time)
        }
    }
    if (task.description.isNotBlank()) Text(task.description, style = T.text(14))
    val expanded = model.expandedTaskID == task.id
    task.explanation?.let { explanation ->
        TextButton(onClick = { model.expandedTaskID = if (expanded) null else task.id }) { Text(if (expanded) "Скрыть разбор" else "Показать разбор", color = T.blue) }
        if (expanded) {
            Explanation(explanation)
            if (!model.readOnly) TextButton(onClick = { model.explain(task, force = true) }, content = regenerateButtonLabel)
        }
    } ?: if (!model.readOnly) Column {
        Secondary("Разобрать", model.busy == null) { model.explain(task) }
        var howItWorks by remember { mutableStateOf(false) }
        TextButton(onClick = { howItWorks = true }, content = breakdownButtonLabel)
        if (howItWorks) AlertDialog(
            onDismissRequest = { howItWorks = false },
            confirmButton = { TextButton(onClick = { howItWorks = false }, content = understoodButtonLabel) },
            title = howItWorksTitle,
            text = howItWorksContent,
        )
    } else Unit
    // The quoted price of this task's explanation shows in its own card, where it was asked for.
    model.approval?.takeIf { it.request.payload.text("task_id") == task.id }?.let { ApprovalCard(model, it) }
}

/** The quoted price of a paid request, approved before it is sent. */
@Composable
internal fun ApprovalCard(model: AppModel, approval: Approval) = SurfaceCard(color = T.soft) {
    Text("Стоимость запроса", style = T.text(17, FontWeight.SemiBold))
    Text("До ${tokens(approval.maximum)} токенов. Доступно: ${tokens(approval.available)}.", style = T.text(15))
    Primary("Подтвердить", approval.sufficient && model.busy == null, onClick = approveAction(model))
    Secondary("Отмена") { model.approval = null }
}

@Composable
private fun GoalsTab(model: AppModel) {
    var deleting by remember { mutableStateOf<Goal?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Headline("Цели")
        model.goals.forEach { goal ->
            SurfaceCard(onClick = { model.homeFlow.showGoal(goal) }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ProgressRing(goal.progress / 100f, 40.dp, 4.dp, T.goal(goal.slot))
                    Column(Modifier.weight(1f)) {
                        Text(goal.title, style = T.text(16, FontWeight.SemiBold))
                        if (goal.frozen) Muted("На паузе")
                    }
                }
                TextButton(onClick = { deleting = goal }) { Text("Удалить", color = T.red) }
            }
        }
        if (model.goals.size > 1) TextButton(onClick = { model.open("goal_priority") }, content = changePrioritiesButtonLabel)
        Primary("Новая цель", model.busy == null, onClick = model::beginOnboarding)
    }
    deleting?.let { goal -> GoalDeletionSheet(goal, { deleting = null }) { deleting = null; model.deleteGoal(goal) } }
}

/** A result question of HomeFlow: its options, or its text field, with the step's action. */
@Composable
private fun ColumnScope.ResultQuestion(model: AppModel, question: JSONObject) {
    val flow = model.homeFlow
    Text(question.text("question"), style = T.text(20, FontWeight.Bold))
    val mode = question.text("mode")
    question.objects("options").forEach { option ->
        Choice(option.text("label"), option.text("id") in flow.answer.ids, mode in setOf("multi", "multiple", "multi_choice")) { flow.select(option.text("id")) }
    }
    Field("Комментарий", flow.answer.text, flow::write, multiline = true, minLines = 2)
    Primary("Сохранить", flow.answerValid && model.busy == null, onClick = flow::advance)
}

@Composable
fun TaskResultScreen(model: AppModel) = Page("Результат действия", onBack = model::back) {
    model.homeFlow.current?.let { ResultQuestion(model, it) }
}

/** The daily report: each question of the day, then the reflection that closes the day. */
@Composable
fun ReportScreen(model: AppModel) = Page("Итоги дня", onBack = model::back) {
    val flow = model.homeFlow
    when {
        flow.completed -> { Headline("День закрыт"); Primary("На главную") { model.navigate("home") } }
        !flow.isReflection -> flow.current?.let { ResultQuestion(model, it) }
        else -> {
            Text("Как прошёл день?", style = T.text(20, FontWeight.Bold))
            Field("Мысли о дне", flow.reflection, { flow.reflection = it }, multiline = true)
            Primary("Закрыть день", flow.reflection.isNotBlank() && model.busy == null) { flow.finish(true) }
            Secondary("Закрыть без отзыва", model.busy == null) { flow.finish(false) }
        }
    }
}

/** After a subscription ends: the goal that stays active. */
@Composable
fun GoalFocusScreen(model: AppModel) = Page("Активная цель", onBack = model::back) {
    SurfaceCard(content = selectGoalHeader)
    model.homeFlow.focus.objects("goals").forEach { goal ->
        SurfaceCard(onClick = { model.homeFlow.selectFocus(goal.text("goal_id")) }) { Text(goal.text("title"), style = T.text(16, FontWeight.SemiBold)) }
    }
}

@Composable
fun GoalPriorityScreen(model: AppModel) = Page("Приоритеты", onBack = model::back) {
    val flow = model.homeFlow
    flow.priorities.forEachIndexed { index, goal ->
        SurfaceCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${index + 1}. ${goal.title}", Modifier.weight(1f), style = T.text(16))
                if (flow.canMoveGoal(goal.id, -1)) RoundIconButton("arrowUp", { flow.moveGoal(goal.id, -1) })
                if (flow.canMoveGoal(goal.id, 1)) RoundIconButton("arrowDown", { flow.moveGoal(goal.id, 1) })
            }
        }
    }
    Primary("Сохранить", flow.prioritiesChanged && model.busy == null, onClick = flow::savePriorities)
}
