/*
 * Turns a parsed SocketEvent of type "notification" into one inbox row. It drops the event when
 * the title is missing or blank, when the target is "esoteric" in any letter case, or when appPush
 * reads as false. Text fields are read leniently: a missing key, a JSON null, an object or array,
 * or blank text all become null. The link is parsed from target and linkPath only when link is
 * read, so a bad path never rejects the notice.
 */
package org.selnonia.app.shared.socket

import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.selnonia.app.shared.link.AppLink

/**
 * 把一条 socket `notification` 事件解读成 App 内收件箱的一行：标题、可选的代码、
 * 以及可选的站内链接（见 [AppLink]）。事件体带 `appPush:false` 时丢弃，
 * `target:"esoteric"` 的通知 App 端不展示；linkPath 只在取 [link] 时才解析，不影响通知本身。
 */
data class InboxNotice(
    val code: String?,
    val title: String,
    val target: String?,
    val linkPath: String?,
) {
    /**
     * Recomputed on every read; null whenever linkPath is null.
     */
    val link: AppLink? get() = linkPath?.let { AppLink.parse(target, it) }

    companion object {
        /** 通知事件的 `type`。 */
        const val TYPE = "notification"

        /** App 端不展示的 `target`。 */
        private const val SECRET_SITE = "esoteric"

        /** 事件不是通知、缺 `title`、`target` 为 [SECRET_SITE] 或 `appPush:false` 时返回 null。 */
        fun from(event: SocketEvent): InboxNotice? {
            if (event.type != TYPE) return null
            val title = event.body.textOf("title") ?: return null
            val target = event.body.textOf("target")
            // The target is lowercased before comparing, so "ESOTERIC" is also dropped, while a
            // missing target passes.
            if (target?.lowercase() == SECRET_SITE) return null
            // A missing, non-primitive or non-boolean appPush becomes null and keeps the event.
            val appPush = runCatching { event.body["appPush"]?.jsonPrimitive?.booleanOrNull }.getOrNull()
            if (appPush == false) return null
            return InboxNotice(
                code = event.body.textOf("code"),
                title = title,
                target = target,
                linkPath = event.body.textOf("linkPath"),
            )
        }

        /** 取字段的非空白文本，取不到或不是基本值时为 null。 */
        private fun kotlinx.serialization.json.JsonObject.textOf(key: String): String? =
            runCatching { get(key)?.jsonPrimitive?.contentOrNull }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
