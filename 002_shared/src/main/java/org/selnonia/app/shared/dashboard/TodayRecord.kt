/*
 * Serializable dashboard entry for one activity; every property has a default, so decoding accepts
 * input that omits any field.
 */
package org.selnonia.app.shared.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class TodayRecord(
    val id: Long? = null,
    val activityGroupTitle: String? = null,
    val activityTitle: String? = null,
    val activityRequired: Boolean = false,
    val status: String? = null,
    val completed: Boolean? = null,
)
