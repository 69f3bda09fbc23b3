/*
 * Applies edits to a ResultAnswer according to its answer mode and checks answers before use.
 * select toggles or replaces an option id, write stores capped text, and valid together with
 * resultTooLong back validResult, which also requires every id to be a key of the label map.
 */
package com.galtanix.app

object ResultAnswerPolicy {
    const val MAX_TEXT = 2_000
    const val MAX_RESULT = 4_000

    fun multiple(mode: String) =
        mode in setOf("multi", "multiple", "multi_choice")

    /**
     * Text mode or a blank id leaves the answer unchanged; in a multiple mode the id toggles and
     * the text is kept, otherwise the id replaces the whole selection and clears the text.
     */
    fun select(answer: ResultAnswer, id: String, mode: String): ResultAnswer =
        if (mode == "text" || id.isBlank()) answer
        else answer.copy(
            ids = if (multiple(mode))
                if (answer.ids.contains(id)) answer.ids - id else answer.ids + id
            else listOf(id),
            text = if (multiple(mode)) answer.text else ""
        )

    fun write(answer: ResultAnswer, value: String, mode: String): ResultAnswer {
        val text = limitText(value, MAX_TEXT)
        return answer.copy(
            ids = if (mode == "text" || !multiple(mode) && text.isNotBlank()) emptyList()
            else answer.ids,
            text = text
        )
    }

    fun limitText(value: String, maximum: Int): String {
        require(maximum >= 0)
        // Counts code points rather than chars, so a cut never splits a surrogate pair; e.g.
        // maximum 2 on three emoji keeps the first two.
        return if (value.codePointCount(0, value.length) <= maximum) value
        else value.substring(0, value.offsetByCodePoints(0, maximum))
    }

    fun valid(
        answer: ResultAnswer,
        mode: String = "multiple",
        allowed: Set<String>? = null
    ): Boolean {
        if (answer.text.codePointCount(0, answer.text.length) > MAX_TEXT) return false
        if (answer.ids.size != answer.ids.distinct().size || answer.ids.any(String::isBlank))
            return false
        if (allowed != null && answer.ids.any { it !in allowed }) return false
        val hasText = answer.text.isNotBlank()
        if (mode == "text" && answer.ids.isNotEmpty()) return false
        // Single choice allows one id or text but not both, and every mode needs at least one of
        // them.
        return (multiple(mode) || mode == "text" ||
            (answer.ids.size <= 1 && (answer.ids.isEmpty() || !hasText))) &&
            (answer.ids.isNotEmpty() || hasText)
    }

    fun resultTooLong(answer: ResultAnswer, labels: Map<String, String>): Boolean {
        // Ids absent from labels are skipped, and trimmed text joins only when non-empty.
        val joined = (answer.ids.mapNotNull(labels::get) +
            listOfNotNull(answer.text.trim().takeIf(String::isNotEmpty)))
            .joinToString("; ")
        return joined.codePointCount(0, joined.length) > MAX_RESULT
    }

    fun validResult(
        answer: ResultAnswer,
        mode: String,
        labels: Map<String, String>
    ) = valid(answer, mode, labels.keys) && !resultTooLong(answer, labels)
}
