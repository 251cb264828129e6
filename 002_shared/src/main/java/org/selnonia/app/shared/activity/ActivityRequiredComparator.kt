/*
 * Orders records by activityRequired descending, since the arguments are swapped.
 */
package org.selnonia.app.shared.activity

class ActivityRequiredComparator : Comparator<ActivityRecord> {
    override fun compare(a: ActivityRecord, b: ActivityRecord): Int = compareValues(b.activityRequired, a.activityRequired)
}
