package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

// Подпись одного снапшота: идентификатор ключа, assertion и подписанные клиентские данные.
@Serializable
data class CaptureSignatureBody(
    val keyId: String,
    val assertion: String,
    val clientData: String,
) {
    companion object {
        /**
         * Values are inserted unescaped, so sha256Hex and takenAt must contain no quotes or
         * backslashes.
         */
        fun clientData(accountId: Long, sha256Hex: String, takenAt: String): String =
            // Ключи строго по алфавиту (accountId, sha256, takenAt).
            """{"accountId":$accountId,"sha256":"$sha256Hex","takenAt":"$takenAt"}"""
    }
}
