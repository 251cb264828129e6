/*
 * Serializable metadata for an uploaded file; every field is optional and defaults to null.
 */
package org.selnonia.app.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadFile(
    val id:Long?=null,
    val fileName:String?=null,
    val fileUrl:String?=null,
    val downloadUrl:String?=null,
    val fileSize:Long?=null,
    val fileType:String?=null
){
    fun isImage(): Boolean {
        // A null fileType gives false; the prefix check is case-sensitive.
        return fileType?.startsWith("image") ?: false
    }
}
