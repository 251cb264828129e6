/*
 * Turns a generic socket event into a typed chat event, or null when it cannot. The from method
 * reads roomId first, then picks a subclass by the event's type string and pulls that type's
 * required fields from the body. A missing or non-numeric required field, an unknown type or any
 * exception while parsing gives null.
 */
package org.selnonia.app.shared.chat

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.selnonia.app.shared.api.apiJson
import org.selnonia.app.shared.socket.SocketEvent

/**
 * Типизированное событие чата. Парсим по type → event.
 * Сигнальные события несут roomId (+ сопутствующие поля); chat.room — только roomId.
 */
sealed class ChatEvent {
    abstract val roomId: Long

    data class Message(override val roomId: Long, val message: ChatMessage) : ChatEvent()
    data class Edited(override val roomId: Long, val message: ChatMessage) : ChatEvent()
    data class Deleted(override val roomId: Long, val messageId: Long) : ChatEvent()
    data class Read(override val roomId: Long, val accountId: Long, val messageId: Long) : ChatEvent()
    data class Typing(
        override val roomId: Long,
        val accountId: Long,
        val name: String,
        val staff: Boolean,
    ) : ChatEvent()
    /** Изменилось состояние комнаты; несёт только roomId. */
    data class RoomChanged(override val roomId: Long) : ChatEvent()

    companion object {
        fun from(event: SocketEvent): ChatEvent? = try {
            val b = event.body
            // Every type needs roomId, so an event without a numeric roomId gives null before its
            // type is checked.
            val roomId = b.longField("roomId") ?: return null
            when (event.type) {
                "chat.message" -> Message(roomId, b.messageOf())
                "chat.edited" -> Edited(roomId, b.messageOf())
                "chat.deleted" -> Deleted(roomId, b.longField("messageId") ?: return null)
                "chat.read" -> Read(
                    roomId,
                    accountId = b.longField("accountId") ?: return null,
                    messageId = b.longField("messageId") ?: return null,
                )
                "chat.typing" -> Typing(
                    roomId,
                    accountId = b.longField("accountId") ?: return null,
                    name = b["displayName"]?.jsonPrimitive?.content
                        ?.takeIf { it.isNotBlank() && it != "null" }
                        ?: b["username"]?.jsonPrimitive?.content ?: "",
                    staff = b["staff"]?.jsonPrimitive?.content == "true",
                )
                "chat.room" -> RoomChanged(roomId)
                else -> null
            }
        } catch (e: Throwable) {
            // Failures from messageOf's !! or from decoding land here, so callers only ever see
            // null.
            null
        }

        /**
         * Gives null for an absent key or content that is not a whole number.
         */
        private fun JsonObject.longField(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull

        private fun JsonObject.messageOf(): ChatMessage =
            apiJson.decodeFromJsonElement(ChatMessage.serializer(), this["message"]!!.jsonObject)
    }
}
