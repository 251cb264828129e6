package org.selnonia.app.shared.account

import kotlinx.serialization.Serializable

/** body โปรไฟล์แชท -- nameSource จำเป็น, nickname เป็น null ได้. */
@Serializable
data class ChatProfileBody(val nameSource: String, val nickname: String? = null)
