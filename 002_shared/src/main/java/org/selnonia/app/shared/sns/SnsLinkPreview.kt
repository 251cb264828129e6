package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

/** 본문 링크의 미리보기. */
@Serializable
data class SnsLinkPreview(
    val url: String? = null,
    val title: String? = null,
)
