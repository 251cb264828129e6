package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable

/** Тело запроса личного диалога с аккаунтом targetAccountId. */
@Serializable
data class ChatDirectBody(val targetAccountId: Long)
