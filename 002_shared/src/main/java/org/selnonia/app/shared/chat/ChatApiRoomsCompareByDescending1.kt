package org.selnonia.app.shared.chat

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders chat rooms with pinned rooms first.
 */
class ChatApiRoomsCompareByDescending1 : Comparator<ChatRoom> {

    /**
     * Boolean orders false before true, so swapping the arguments puts pinned rooms first.
     */
    override fun compare(a: ChatRoom, b: ChatRoom): Int {
        return compareValues(b.pinned, a.pinned)
    }
}
