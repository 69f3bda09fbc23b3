/*
 * Provides JSON reading helpers and Russian-locale text for token amounts and dates. The helpers
 * skip JSON nulls and non-object entries, so callers get plain lists and default strings.
 */
package com.galtanix.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pairs whose value is null are left out of the object instead of being stored as JSON null.
 */
fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }

/**
 * A key that is absent or holds JSON null gives the default.
 */
fun JSONObject.text(key: String, default: String = ""): String = if (isNull(key)) default else optString(key, default)

fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key).objects()

fun JSONArray?.objects(): List<JSONObject> {
    val array = this ?: return emptyList()
    val result = mutableListOf<JSONObject>()
    for (i in 0 until array.length()) array.optJSONObject(i)?.let(result::add)
    return result
}

fun JSONObject.strings(key: String): List<String> {
    val array = optJSONArray(key) ?: return emptyList()
    // Null entries are dropped, and any other value is turned into its string form.
    return (0 until array.length()).mapNotNull { if (array.isNull(it)) null else array.optString(it) }
}

fun JSONObject.copyJson(): JSONObject = JSONObject(toString())

// Call forms of the extensions above that the models and controllers use.
@JvmName("textOf") fun text(j: JSONObject, key: String, default: String = ""): String = j.text(key, default)
@JvmName("objectsOf") fun objects(j: JSONObject, key: String): List<JSONObject> = j.objects(key)
@JvmName("stringsOf") fun strings(j: JSONObject, key: String): List<String> = j.strings(key)
@JvmName("copyJsonOf") fun copyJson(j: JSONObject): JSONObject = j.copyJson()

/** A microtoken amount under key, shown in whole tokens; null when the key is absent. */
fun JSONObject.tokenText(key: String): String? = if (isNull(key)) null else tokens(optLong(key))

/**
 * Amounts are in millionths. Nonzero values below one whole token show as "<1" or "−<1" instead of
 * rounding to 0.
 */
fun tokens(micro: Long): String = when (micro) {
    in 1..999_999 -> "<1"
    in -999_999..-1 -> "−<1"
    else -> {
        val nf = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU"))
        nf.maximumFractionDigits = 0; nf.roundingMode = RoundingMode.HALF_UP
        // Scale 6 turns the micro value into tokens, which are rounded half-up to whole numbers:
        // 2_500_000 gives "3".
        nf.format(BigDecimal.valueOf(micro, 6))
    }
}

/**
 * Falls back first to the leading yyyy-MM-dd part as a plain date and then to the raw text, so
 * this never throws.
 */
fun displayDate(raw: String): String = runCatching {
    OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.forLanguageTag("ru-RU")))
}.getOrElse { runCatching { LocalDate.parse(raw.take(10)).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru-RU"))) }.getOrElse { raw } }
