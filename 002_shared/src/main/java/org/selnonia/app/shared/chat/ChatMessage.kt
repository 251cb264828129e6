/*
 * Models one chat message from the API, decoded with kotlinx.serialization, where every field has
 * a default so missing keys still decode. Getters derive display values from the raw fields:
 * whether it is a system message, the sender's name, the attachment list parsed from `file`, and a
 * one-line preview. The companion constants are the `type` values these getters compare against.
 */
package org.selnonia.app.shared.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.selnonia.app.shared.api.apiJson

@Serializable
data class ChatMessage(
    val id: Long = 0,
    val roomId: Long = 0,
    val senderAccountId: Long? = null,
    val senderUsername: String? = null,
    val senderDisplayName: String? = null,
    val senderStaff: Boolean = false,
    val type: String? = null,
    val content: String? = null,
    val file: String? = null,
    val deleted: Boolean = false,
    val unreadCount: Int = 0,
    val editedAt: String? = null,
    val editable: Boolean = false,
    val replyTo: ChatReplyPreview? = null,
    val createdAt: String? = null,
) {
    /**
     * A message with no sender account counts as system even when its type is TEXT.
     */
    val isSystem: Boolean get() = type == SYSTEM || senderAccountId == null
    /**
     * A blank display name falls back to the username; if both are missing, the result is an empty
     * string.
     */
    val senderName: String get() = senderDisplayName?.takeIf { it.isNotBlank() } ?: senderUsername.orEmpty()

    // `file` holds a JSON array of attachment objects; unparsable data yields an empty list.
    val attachments: List<ChatAttachment>
        get() {
            // The JSON is parsed again on every access, since nothing is cached.
            val raw = file ?: return emptyList()
            return runCatching {
                apiJson.parseToJsonElement(raw).jsonArray.map { el ->
                    val obj = el.jsonObject
                    // Primitive content of a field, treating a literal "null" as absent.
                    fun str(key: String): String? = obj[key]?.jsonPrimitive?.content?.takeIf { it != "null" }
                    ChatAttachment(
                        fileName = str("fileName").orEmpty(),
                        fileType = str("fileType").orEmpty(),
                        fileSize = str("fileSize")?.toLongOrNull() ?: 0L,
                        fileUrl = str("fileUrl"),
                        downloadUrl = str("downloadUrl"),
                        processing = str("processing") == "true",
                    )
                }
            }.getOrDefault(emptyList())
        }

    val preview: String
        get() = when {
            deleted -> "삭제된 메시지"
            type == IMAGE -> content?.takeIf { it.isNotBlank() } ?: "사진·영상"
            type == FILE -> content?.takeIf { it.isNotBlank() } ?: "파일"
            else -> content.orEmpty()
        }

    companion object {
        const val TEXT = "TEXT"
        const val IMAGE = "IMAGE"
        const val FILE = "FILE"
        const val SYSTEM = "SYSTEM"
    }
}
