package org.selnonia.app.shared.api

import kotlinx.serialization.json.Json

/**
 * 공용 JSON 설정.
 * - 모르는 키는 무시한다.
 * - null 값은 encode 시 생략하고, decode 시 누락을 null 로 받는다.
 */
val apiJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    // Null or unknown enum input decodes as the field's default instead of failing.
    coerceInputValues = true
}
