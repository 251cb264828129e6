package org.selnonia.app.shared.socket

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.selnonia.app.shared.api.apiJson

/**
 * 服务端推过来的一条 socket 消息的**原始画像**：[type] 加整条 JSON 对象 [body]，
 * 字段由监听方按 [type] 自取。
 */
data class SocketEvent(
    val type: String,
    val body: JsonObject,
) {
    companion object {
        /** permission 帧的 `type`。 */
        const val PERMISSION = "permission"
        /** 服务端的心跳应答帧 `type`。 */
        const val PONG = "pong"
        /** 过期帧的 `type`。 */
        const val EXPIRED = "expired"

        /** 解析一条入站文本帧。不合法 JSON / 非对象 → null。type 缺失或空白时归 `"message"`。 */
        fun parse(text: String): SocketEvent? = runCatching {
            // jsonObject throws on arrays and primitives, and runCatching turns that into null.
            val obj = apiJson.parseToJsonElement(text).jsonObject
            // A non-primitive type throws and drops the whole frame; a JSON null type becomes the
            // text "null".
            val type = obj["type"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: "message"
            SocketEvent(type = type, body = obj)
        }.getOrNull()
    }
}
