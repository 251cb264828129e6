package org.selnonia.app.shared.sns

import kotlinx.serialization.Serializable

/** 업로드한 파일을 SNS 사진으로 등록하는 요청. */
@Serializable
data class SnsMediaBody(
    val filePath: String,
    val fileName: String? = null,
    val fileSize: Long,
    val width: Int? = null,
    val height: Int? = null,
)
