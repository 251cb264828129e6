/*
 * Serializable NotificationSetting list with a total; absent fields decode as zero and an empty
 * list.
 */
package org.selnonia.app.shared.account

import kotlinx.serialization.Serializable

@Serializable
data class NotificationSettingList(
    val total: Long = 0,
    val list: List<NotificationSetting> = emptyList()
)
