/*
 * Serializable holder for a list of activity records plus a total count.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

/**
 * The total is stored separately, not computed from the list's size.
 */
@Serializable
data class ActivityRecordList(
    val total: Long = 0L,
    val list: List<ActivityRecord> = emptyList(),
)
