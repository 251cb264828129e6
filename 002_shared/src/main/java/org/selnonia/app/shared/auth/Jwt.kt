/*
 * Reads the exp claim from a JWT's payload segment, returning null whenever any step fails.
 */
package org.selnonia.app.shared.auth

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.selnonia.app.shared.api.apiJson

/** Best-effort JWT claim read (expiry) — no signature verification. */
object Jwt {

    @OptIn(ExperimentalEncodingApi::class)
    fun expiresAtSeconds(token: String): Long? =
        runCatching {
            // A token with no '.' throws here, and runCatching turns that into null.
            val payload = token.split('.')[1]
            // Padding is optional because JWT segments usually leave it off.
            val bytes = Base64.UrlSafe
                .withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
                .decode(payload)
            val obj = apiJson.parseToJsonElement(bytes.decodeToString()).jsonObject
            // A missing or non-integer exp also yields null.
            obj["exp"]?.jsonPrimitive?.longOrNull
        }.getOrNull()
}
