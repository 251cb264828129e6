/*
 * Serializable body describing an uploaded proof file, with optional metadata, description and
 * capture signature.
 */
package org.selnonia.app.shared.activity

import kotlinx.serialization.Serializable

/**
 * Only filePath is required; every other field defaults to null, so decoding accepts input that
 * omits them.
 */
@Serializable
data class ProofUploadBody(
    val filePath: String,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val fileType: String? = null,
    val description: String? = null,

    /** Optional capture signature sent with the proof. */
    val capture: CaptureSignatureBody? = null,
)
