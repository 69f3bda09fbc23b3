/*
 * Maps plan keys and help topics to fixed Russian display strings for the billing screens, and
 * formats integers with Russian digit grouping. Each lookup depends only on its key, and unknown
 * keys fall back to a default entry instead of failing.
 */
package com.galtanix.app

import java.text.NumberFormat
import java.util.Locale

object BillingCopy {
    /**
     * Only "max" and "pro" are matched exactly, so any other value, including an empty or
     * misspelled key, gets the base-tier text.
     */
    fun shortTitle(plan: String) = when (plan) { "max" -> "Летящий"; "pro" -> "Форсированный"; else -> "Ритмичный" }
    fun tagline(plan: String) = when (plan) { "max" -> "Три цели. Свобода для всего важного"; "pro" -> "Две цели. Больше возможностей, меньше усилий"; else -> "Одна цель. Ритм ежедневных действий" }
    fun audience(plan: String) = when (plan) {
        "max" -> "Для тех, кто хочет добиваться значимых результатов в разных сферах жизни, сохраняя время и силы для всего самого важного."
        "pro" -> "Для тех, кто хочет эффективно достигать двух целей или легче двигаться к одной благодаря пошаговому разбору действий и советам Тризора."
        else -> "Для тех, кто хочет довести одну важную цель до результата и готов приложить для этого больше собственных усилий."
    }
    /**
     * Builds a new ru-RU integer formatter on each call, so 1234567 is printed with Russian
     * digit-group separators.
     */
    fun number(value: Int): String = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(value)
    /**
     * helpTitle and helpText must use the same topic keys: any topic other than "goals" or
     * "tokens" shows the discount entry.
     */
    fun helpTitle(topic: String) = if (topic == "goals") "О целях" else if (topic == "tokens") "О Разборе и Ассистенте" else "О скидке"
    fun helpText(topic: String) = if (topic == "goals") "Тризор подбирает действия на каждый день с учётом ваших особенностей, анализирует результаты и причины пропусков, корректирует дальнейшие шаги к цели.\n\nВсё это входит в тариф и не требует расхода токенов." else if (topic == "tokens") "Если непонятно, как выполнить действие, кнопка «Разобрать» раскладывает его на подробные и понятные шаги.\n\nЛичный ИИ-ассистент помогает разобраться в возникающих вопросах и трудностях на пути к цели.\n\nОбе возможности расходуют токены. Их количество зависит от сложности запроса." else "Дополнительные токены можно приобрести в любой момент. Базовая цена: 2 токена за 1 ₽.\n\nВ «Форсированном Тризоре» действует скидка 10%, а в «Летящем Тризоре» 20%.\n\nПокупать токены необязательно. Основное сопровождение целей работает без них, а неиспользованные токены сохраняются навсегда."
}
