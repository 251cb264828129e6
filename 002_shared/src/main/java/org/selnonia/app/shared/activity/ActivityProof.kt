package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

/**
 * 活动证明：
 *  - id：证明 ID
 *  - text：文字说明
 *  - createdAt：创建时间
 *  - uploads[]：上传文件列表
 */
@Serializable
data class ActivityProof(
    val id: Long? = null,
    val text: String? = null,
    val createdAt: String? = null,
    val uploads: List<ProofUpload> = emptyList(),
)
