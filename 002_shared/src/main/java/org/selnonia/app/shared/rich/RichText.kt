/*
 * Turns a raw content string into a RichDocument of typed blocks plus a plain-text rendering.
 * parse trims the input and tries to read it as JSON with apiJson. When that fails, or the JSON
 * has no recognisable shape, it falls back to one paragraph per line. fromJson unwraps strings and
 * "original" wrappers recursively, then block maps each node by its "type", with spans, items,
 * table and textOf handling inline marks, list items, cells and unknown nodes. plainOf then
 * flattens the parsed blocks into the document's plain text.
 */
package org.selnonia.app.shared.rich

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.selnonia.app.shared.api.apiJson

/**
 * Parses raw `content` into a [RichDocument].
 *
 * Handles a ProseMirror document (`{type:"doc",...}`), an `{original,...}` wrapper, a single
 * block node, a bare block array, a stringified JSON document, and plain text that is not JSON.
 */
object RichText {

    fun parse(raw: String?): RichDocument {
        val input = raw?.trim().orEmpty()
        // Null, empty and whitespace-only input all give a document with no blocks and empty plain
        // text.
        if (input.isEmpty()) return RichDocument(emptyList(), "")

        // The return inside getOrElse exits parse directly, so any parse failure yields the
        // plain-text form of the trimmed input.
        val root: JsonElement = runCatching { apiJson.parseToJsonElement(input) }.getOrElse {
            return plainText(input)
        }

        return fromJson(root) ?: plainText(input)
    }

    private fun fromJson(root: JsonElement): RichDocument? {
        // A JSON string is reparsed through parse, so a document encoded twice as a string still
        // unwraps; numbers, booleans and null give null, and the caller falls back to plain text.
        when (root) {
            is JsonPrimitive -> return if (root.isString) parse(root.content) else null // stringified JSON
            is JsonObject -> {
                // The "original" key takes priority over every other key, and its value is
                // unwrapped by the same rules, so wrappers may nest.
                if (root["original"] != null) return fromJson(root["original"]!!)
                val blocks = when {
                    root.type() == "doc" -> blocks(root["content"])
                    // Any object with a type other than "doc" is treated as one block, so an
                    // unknown type still reaches the fallback in block.
                    root.type() != null -> blocks(JsonArray(listOf(root)))   // single block node
                    root["content"] is JsonArray -> blocks(root["content"])  // bare content array
                    else -> return null
                }
                return RichDocument(blocks, plainOf(blocks))
            }
            else -> return null
        }
    }

    /** Plain string: every line becomes its own paragraph. */
    private fun plainText(input: String): RichDocument {
        // Example: "a\nb" gives two paragraphs, "a" and "b", while the plain text stays "a\nb".
        val blocks = input.split('\n').map { RichParagraph(listOf(RichSpan(it))) }
        return RichDocument(blocks, input)
    }

    private fun blocks(content: JsonElement?): List<RichBlock> =
        (content as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(::block) }

    /**
     * Unknown types become a single unstyled paragraph of their text, or are dropped when that
     * text is blank; images and videos without a non-blank string src are dropped as well.
     */
    private fun block(node: JsonObject): RichBlock? = when (node.type()) {
        "paragraph" -> RichParagraph(spans(node["content"]), node.attr("textAlign"))
        "heading" -> RichHeading(
            level = node.attrInt("level") ?: 2,
            spans = spans(node["content"]),
            align = node.attr("textAlign"),
        )
        "bulletList" -> RichList(ordered = false, start = 1, items = items(node))
        "orderedList" -> RichList(ordered = true, start = node.attrInt("start") ?: 1, items = items(node))
        "blockquote" -> RichQuote(blocks(node["content"]))
        "codeBlock" -> RichCode(textOf(node))
        "image", "imageResize" -> node.attr("src")?.let { RichImage(it, node.attr("alt")) }
        "video" -> node.attr("src")?.let(::RichVideo)
        "table" -> table(node)
        "horizontalRule" -> RichRule
        else -> textOf(node).takeIf { it.isNotBlank() }?.let { RichParagraph(listOf(RichSpan(it))) }
    }

    /**
     * Each list item becomes the block list of its own children; entries that are not objects are
     * skipped.
     */
    private fun items(list: JsonObject): List<List<RichBlock>> =
        (list["content"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonObject)?.let { li -> blocks(li["content"]) } }

    private fun table(node: JsonObject): RichTable {
        val rowNodes = (node["content"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // The header flag needs every cell of the first row to be a tableHeader; a first row with
        // an empty content array also counts, since all is true on an empty list.
        val hasHeader = rowNodes.firstOrNull()?.get("content")?.jsonArray
            ?.all { (it as? JsonObject)?.type() == "tableHeader" } == true
        val rows = rowNodes.map { row ->
            (row["content"] as? JsonArray).orEmpty().map { cell ->
                textOf(cell as? JsonObject).trim()
            }
        }
        return RichTable(rows, hasHeader)
    }

    private fun spans(content: JsonElement?): List<RichSpan> =
        (content as? JsonArray).orEmpty().mapNotNull { element ->
            val node = element as? JsonObject ?: return@mapNotNull null
            when (node.type()) {
                "text" -> {
                    val marks = (node["marks"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                    // Marks are matched by type name only, so repeated marks of one type act as
                    // one, and link takes the href of the first link mark.
                    val types = marks.mapNotNull { it.type() }.toSet()
                    RichSpan(
                        text = node["text"]?.jsonPrimitive?.content.orEmpty(),
                        bold = "bold" in types,
                        italic = "italic" in types,
                        underline = "underline" in types,
                        strike = "strike" in types,
                        code = "code" in types,
                        link = marks.firstOrNull { it.type() == "link" }?.attr("href"),
                    )
                }
                "hardBreak" -> RichSpan("\n")
                else -> textOf(node).takeIf { it.isNotEmpty() }?.let(::RichSpan)
            }
        }

    /** All visible text inside a node (for code blocks, cells and unknown nodes). */
    private fun textOf(node: JsonObject?): String {
        if (node == null) return ""
        // A node with a text field returns that text at once, ignoring any children.
        node["text"]?.let { return it.jsonPrimitive.content }
        if (node.type() == "hardBreak") return "\n"
        val children = (node["content"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // Example: a paragraph of text and hardBreak children joins them with no separator, while
        // a list of paragraphs joins each with a newline.
        val inline = children.all { it.type() == "text" || it.type() == "hardBreak" }
        return children.joinToString(if (inline) "" else "\n") { textOf(it) }
    }

    /**
     * Blocks are separated by one newline, list items and table rows also by newlines, and cells
     * by " | "; images, videos and rules add no text but still get their separator, which the
     * final trim removes at the ends.
     */
    private fun plainOf(blocks: List<RichBlock>): String = buildString {
        blocks.forEachIndexed { i, block ->
            if (i > 0) append('\n')
            when (block) {
                is RichParagraph -> append(block.spans.joinToString("") { it.text })
                is RichHeading -> append(block.spans.joinToString("") { it.text })
                is RichList -> append(block.items.joinToString("\n") { item -> plainOf(item) })
                is RichQuote -> append(plainOf(block.blocks))
                is RichCode -> append(block.text)
                is RichTable -> append(block.rows.joinToString("\n") { row -> row.joinToString(" | ") })
                is RichImage, is RichVideo, RichRule -> Unit
            }
        }
    }.trim()

    private fun JsonObject.type(): String? = (this["type"] as? JsonPrimitive)?.content

    private fun JsonObject.attr(name: String): String? {
        val attrs = this["attrs"] as? JsonObject ?: return null
        val value = attrs[name] as? JsonPrimitive ?: return null
        // Only non-blank string values count, so numbers and booleans give null here.
        return value.content.takeIf { value.isString && it.isNotBlank() }
    }

    /**
     * Gives null when the attribute is missing or not an integer primitive, so callers supply
     * defaults such as level 2 and start 1.
     */
    private fun JsonObject.attrInt(name: String): Int? =
        (this["attrs"] as? JsonObject)?.get(name)?.let { (it as? JsonPrimitive)?.intOrNull }
}
