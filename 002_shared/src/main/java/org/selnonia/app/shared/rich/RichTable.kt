package org.selnonia.app.shared.rich

/** A table of text cells; [headerRow] marks a header row. */
data class RichTable(val rows: List<List<String>>, val headerRow: Boolean) : RichBlock
