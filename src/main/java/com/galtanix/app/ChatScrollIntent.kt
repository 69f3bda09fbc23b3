package com.galtanix.app

internal data class ChatScrollIntent(
    val followsTail: Boolean = true,
    val userScrolling: Boolean = false
) {
    // Only user-driven movement changes whether the list keeps following the tail.
    fun viewport(dragging: Boolean, scrolling: Boolean, nearBottom: Boolean): ChatScrollIntent {
        val manual = dragging || userScrolling
        // After a drag ends, userScrolling keeps a fling manual until scrolling stops.
        return if (manual) ChatScrollIntent(nearBottom, dragging || scrolling) else this
    }

    /**
     * Returns the default: following the tail, not user scrolling.
     */
    fun latest() = ChatScrollIntent()

    val canFollow: Boolean
        get() = followsTail && !userScrolling
}
