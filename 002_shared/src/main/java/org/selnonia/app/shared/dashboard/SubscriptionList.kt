/*
 * Serializable subscription list with a total; absent fields decode as zero and an empty list.
 */
package org.selnonia.app.shared.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionList(
    val total: Long = 0,
    val list: List<SubscriptionInfo> = emptyList()
)
