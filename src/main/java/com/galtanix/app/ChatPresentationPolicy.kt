package com.galtanix.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Matching ignores the key and compares author flag, text and canonical blocks.
 */
private fun ChatMessage.signature() = Triple(user, text, blocks.map(::canonicalChatJSON))

// Incoming messages that match earlier ones keep the earlier keys; the rest get keys that are unique in the list.
fun reconcileChatHistory(previous: List<ChatMessage>, incoming: List<ChatMessage>): List<ChatMessage> {
    // Earlier keys queue per signature in list order, so repeated identical messages each reuse
    // one key.
    val available = LinkedHashMap<Triple<Boolean, String, List<String>>, ArrayDeque<String>>()
    previous.groupBy { it.signature() }.forEach { (signature, messages) -> available[signature] = ArrayDeque(messages.map { it.key }) }
    val reserved = previous.map { it.key }.toSet()
    val used = LinkedHashSet<String>()
    return incoming.mapIndexed { index, message ->
        val reused = available[message.signature()]?.removeFirstOrNull()
        var key = reused ?: message.key
        // An unmatched message may not take an earlier key, and no key repeats; index 3 tries
        // "a:new:3" first.
        if (reused == null && key in reserved || !used.add(key)) {
            var suffix = index
            do {
                key = "${message.key}:new:$suffix"
                suffix++
            } while (key in reserved || !used.add(key))
        }
        message.copy(key = key)
    }
}

// Object keys are sorted so equal JSON content always yields the same text.
private fun canonicalChatJSON(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
        "${JSONObject.quote(key)}:${canonicalChatJSON(value.opt(key))}"
    }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalChatJSON(value.opt(it)) }
    is String -> JSONObject.quote(value)
    // JSONObject.NULL and Kotlin null both render as null.
    JSONObject.NULL, null -> "null"
    else -> value.toString()
}
