package org.selnonia.app.shared.account

import kotlinx.serialization.Serializable

/** โปรไฟล์แชท -- แหล่งชื่อ + nickname + ชื่อที่แสดง + flag staff. */
@Serializable
data class ChatProfile(
    val nameSource: String = "SNS",
    val nickname: String? = null,
    val username: String? = null,
    val snsName: String? = null,
    val displayName: String? = null,
    val staff: Boolean = false,
)
