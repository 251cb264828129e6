package org.selnonia.app.shared.chat

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Applies [previous] first; on a tie, orders rooms by the latest message time, newest first.
 * A missing message time sorts as an empty string.
 */
class ChatApiRoomsThenByDescending1(private val previous: Comparator<in ChatRoom>) : Comparator<ChatRoom> {

    override fun compare(a: ChatRoom, b: ChatRoom): Int {
        val previousCompare = previous.compare(a, b)
        // Times compare as strings, so they must share one sortable format; a missing time, as "",
        // sorts after every dated room.
        return if (previousCompare != 0) previousCompare else compareValues<String>(b.lastMessageAt ?: "", a.lastMessageAt ?: "")
    }
}
