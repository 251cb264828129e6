package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

/**
 * 内部メモ: 投稿スレッド。`ancestors` は祖先の投稿、`replies` は返信。
 */
@Serializable
data class SnsThread(
    val ancestors: List<SnsPost> = emptyList(),
    val post: SnsPost? = null,
    val replies: List<SnsPost> = emptyList(),
    val nextCursor: Long? = null,
)
