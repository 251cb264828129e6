/*
 * Serializable list of TodayRecord entries with a separate total; both default to zero or empty.
 */
package org.selnonia.app.shared.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class TodayRecordList(
    val total: Long = 0,
    val list: List<TodayRecord> = emptyList(),
)
