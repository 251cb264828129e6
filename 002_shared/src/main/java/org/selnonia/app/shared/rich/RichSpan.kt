package org.selnonia.app.shared.rich

/** A run of text carrying inline formatting marks. */
data class RichSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val code: Boolean = false,
    /** When non-null this span is a hyperlink. */
    val link: String? = null,
)
