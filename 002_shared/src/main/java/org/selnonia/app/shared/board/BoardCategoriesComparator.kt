/*
 * Orders board categories by their orderSeq values in ascending order.
 */
package org.selnonia.app.shared.board

import java.util.Comparator

class BoardCategoriesComparator: Comparator<BoardCategory> {
    /**
     * compareValues returns negative, zero or positive, so equal orderSeq values count as equal.
     */
    override fun compare(a: BoardCategory, b: BoardCategory): Int =
        compareValues(a.orderSeq, b.orderSeq)
}
