/*
 * Holds the fixed Russian-language onboarding text: questions about the user's profile, questions
 * about a goal, and headings paired with string ids for summaries. Each question is an IntakeField
 * with a string id, a label, help text, a placeholder, length bounds, a titled example paragraph
 * and a sample answer under ideal. Everything is built once, when OnboardingCopy is first
 * accessed, and is not reassigned afterwards.
 */
package com.galtanix.app

/**
 * As a Kotlin object there is one shared instance. Its properties are evaluated once, on first
 * access, and are typed as read-only List, so callers cannot add or remove entries through them.
 */
object OnboardingCopy {
    /**
     * Profile questions, in listed order, ask about the weekly schedule, interests and disliked
     * activities, and how the user copes with setbacks and which tone suits them. All three use
     * minLength 5 and maxLength 2000, which is half the 4000 ceiling of every goal question. The
     * ids are plain strings, so anything that matches answers to questions by id must use these
     * exact spellings.
     */
    val profile = listOf(
        IntakeField(
            id = "schedule",
            label = "Как устроена ваша неделя?",
            help = "Расскажите, когда вы заняты и свободны в течение недели. В какое время дня вам удобнее заниматься своими делами?",
            placeholder = "Мой график…",
            minLength = 5,
            maxLength = 2000,
            exampleTitle = "Как описать свой график",
            example = "Укажите основные занятия по дням и часам, свободные промежутки и удобное время для своих дел. Если график меняется, расскажите, насколько заранее он известен.",
            ideal = "Работаю в будни с 9 до 18. По субботам до 13 семейные дела. Свободен в будни после 20 и в воскресенье. Удобнее заниматься вечером.",
        ),
        IntakeField(
            id = "interests",
            label = "Что вам интересно?",
            help = "Расскажите, чем увлекаетесь. Какие занятия нравятся, а какие действия вызывают скуку или желание отложить?",
            placeholder = "Мне интересно…",
            minLength = 5,
            maxLength = 2000,
            exampleTitle = "Как описать интересы",
            example = "Назовите 2–3 интереса. Опишите, что нравится делать: читать, общаться, пробовать на практике. Добавьте неприятные действия, например однообразные упражнения или длинные отчёты.",
            ideal = "Интересуют технологии и музыка. Люблю пробовать новое на практике и обсуждать идеи. Не люблю длинные лекции, ежедневные отчёты и звонки незнакомым людям.",
        ),
        IntakeField(
            id = "difficulties",
            label = "Как вы проходите трудности?",
            help = "Расскажите, как реагируете на трудности и что помогает продолжить. Какой тон общения вам подходит?",
            placeholder = "Когда трудно я…",
            minLength = 5,
            maxLength = 2000,
            exampleTitle = "Как рассказать о трудностях",
            example = "Вспомните ситуацию, когда что-то не получалось: что вы делали и что помогло? Укажите, как с вами лучше общаться — мягко или прямо, кратко или подробно. Добавьте, что раздражает.",
            ideal = "При неудаче сначала расстраиваюсь. Мне помогает разбор причины и начало движения с маленького шага. Предпочитаю спокойный, прямой тон и короткие советы. Упрёки и сравнения раздражают.",
        ),
    )

    /**
     * Goal questions cover the goal itself, past experience, outside conditions and resources,
     * motivation, and the field the goal belongs to. Every entry has a maximum of 4000, but the
     * minimums differ: goal and sphere require 40, the others 5. A 12-character reply is therefore
     * below the minimum for goal but above it for experience. The sphere example is a raw
     * triple-quoted string without trimIndent, so its continuation lines sit at column zero,
     * because any indentation added there would become part of the text.
     */
    val goal = listOf(
        IntakeField(
            id = "goal",
            label = "Что будем достигать?",
            help = "Опишите желаемый результат и цель, к которой хотите прийти.",
            placeholder = "Я хочу…",
            minLength = 40,
            maxLength = 4000,
            exampleTitle = "Как описать цель",
            example = "Опишите, чего хотите достичь и как вы поймете, что получилось. Если есть желаемый срок, добавьте его. Достаточно нескольких предложений своими словами.",
            ideal = "Хочу за три месяца привыкнуть к регулярным тренировкам и научиться пробегать пять километров без остановки.",
        ),
        IntakeField(
            id = "experience",
            label = "Какой у вас опыт?",
            help = "Расскажите о вашем опыте достижения цели: что уже пробовали и что осталось сделать?",
            placeholder = "Я уже…",
            minLength = 5,
            maxLength = 4000,
            exampleTitle = "Что рассказать об опыте",
            example = "Вспомните, что уже пробовали, что получалось и где возникали трудности. Если начинаете с нуля, так и напишите — опыт не обязателен.",
            ideal = "Раньше бегал пару раз в неделю, но забросил из-за работы. Короткие тренировки давались легче, чем длинные. Сейчас начинаю заново.",
        ),
        IntakeField(
            id = "conditions",
            label = "Ваши внешние условия?",
            help = "Что может повлиять на достижение вашей цели? Расскажите о доступных вам ресурсах.",
            placeholder = "У меня…",
            minLength = 5,
            maxLength = 4000,
            exampleTitle = "Какие условия учесть",
            example = "Расскажите о вещах, которые помогают или усложняют достижение цели. Что вы хотите или не хотите использовать или пробовать в достижении этой цели? Что нужно учитывать при составлении плана?",
            ideal = "У меня плотный рабочий график. В будни есть по 20 минут вечером, а в выходные — час. Хочу встроить тренировки в этот ритм.",
        ),
        IntakeField(
            id = "motivation",
            label = "Почему это важно?",
            help = "Что изменится в вашей жизни, когда вы достигнете цели? Почему это важно именно сейчас?",
            placeholder = "Для меня это…",
            minLength = 5,
            maxLength = 4000,
            exampleTitle = "Почему это важно для вас",
            example = "Подумайте, что изменится в вашей жизни после достижения цели. Почему хочется заняться этим сейчас и ради чего вы готовы продолжать?",
            ideal = "Хочу чувствовать больше энергии и легче справляться с повседневными делами. Сейчас готов выделять время на себя и сделать это привычкой.",
        ),
        IntakeField(
            id = "sphere",
            label = "Что важно знать о вашей сфере?",
            help = "Подробно опишите проект, работу или занятие, с которым связана ваша цель. Чем именно занимаетесь, как всё устроено и какие особенности важно учесть?",
            placeholder = "Моя цель связана с…",
            minLength = 40,
            maxLength = 4000,
            exampleTitle = "Как описать свою сферу",
            example = """Расскажите о конкретных особенностях своего направления:

• Для продукта или работы — что создаете или продвигаете, для кого, какие задачи выполняете и какие инструменты используете.

• Для изучения языка — какие темы и ситуации общения важны: работа, повседневные разговоры, профессиональная терминология.

• Для тренировок — чем занимаетесь, как устроены занятия, какие упражнения и оборудование используете.

Добавьте требования, ограничения и примеры, характерные именно для вашей деятельности.""",
            ideal = "Работаю маркетологом в онлайн-школе английского для IT-специалистов. Основной продукт — индивидуальные занятия с преподавателем. Клиенты хотят проходить собеседования, участвовать в рабочих созвонах и обсуждать технические задачи на английском. Привлекаю заявки через рекламу во ВК и контент в Telegram, отвечаю за лендинг и аналитику. После заявки человек проходит пробный урок, затем менеджер предлагает обучение. В команде есть дизайнер и преподаватели, отдельного копирайтера нет. В рекламе важно показать конкретные рабочие ситуации и пользу занятий для специалистов разного уровня.",
        ),
    )

    /**
     * Profile summary headings as id-to-heading pairs. Because this is a List of Pair rather than
     * a Map, it keeps this exact order and would keep a repeated id. Of its ids, only interests
     * and schedule are also ids in profile.
     */
    val profileSummary = listOf(
        "interests" to "Мои интересы",
        "schedule" to "Мой график",
        "character" to "Мой характер",
        "likes" to "Мне нравится",
        "dislikes" to "Мне не подходит",
    )

    /**
     * Goal summary headings, each the opening of a first-person sentence. The list uses the same
     * five id strings as goal but places sphere before motivation, whereas the questions place
     * motivation before sphere. Renaming an id in goal leaves the matching entry here with the old
     * name.
     */
    val goalSummary = listOf(
        "goal" to "Я хочу",
        "experience" to "Я уже",
        "conditions" to "У меня",
        "sphere" to "Моя цель связана с",
        "motivation" to "Для меня это",
    )
}
