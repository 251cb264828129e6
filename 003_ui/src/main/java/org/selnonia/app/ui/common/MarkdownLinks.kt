/*
 * Decides whether opening a tapped link needs a confirmation step by checking that the link's
 * visible text and its real destination name the same host. `needsConfirm` extracts a host from
 * the URI with `target`, then calls `links` to parse the markdown with the GFM flavour into (shown
 * text, destination) pairs. It compares the host of each pair's shown text against that host.
 * `shownTarget` reuses the same host extraction for the confirmation screen. The object keeps no
 * state beyond its constant regexes, so its methods can be called in any order.
 */
package org.selnonia.app.ui.common

import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.parser.MarkdownParser

// Markdown 本文に含まれるリンクを、描画される文字列と実際の宛先の組として解析する。
internal object MarkdownLinks {
    private val SCHEME = Regex("""^[a-z][a-z0-9+.-]*://""")
    /**
     * Used with `matches`, so the whole string must be local@domain with at least one dot after
     * the @ and no spaces, brackets or extra @.
     */
    private val EMAIL = Regex("""[^\s@<>()\[\]]+@[^\s@<>()\[\]]+\.[^\s@<>()\[\]]+""")
    /**
     * Emphasis, code and strike markers are stripped so shown text like "**example.com**" compares
     * as "example.com".
     */
    private val DECORATION = Regex("""[*_`~]""")

    // uri へ遷移する前に確認が必要かを判定する。
    fun needsConfirm(markdown: String, uri: String): Boolean {
        val target = target(uri) ?: return true
        val wanted = normalize(uri)

        // 本文中に同じ宛先のリンクがあり、その表示文字列がすべて同じホストを指すときだけ
        // 確認を省く。解析に失敗したときや該当するリンクが無いときは確認する。
        val parsed = runCatching { links(markdown) }
        if (parsed.isSuccess) {
            val occurrences = parsed.getOrThrow().filter { normalize(it.second) == wanted }
            if (occurrences.isNotEmpty() && occurrences.none { target(it.first, text = true) != target }) {
                return false
            }
        }
        return true
    }

    // 確認画面に表示する宛先。ホストを取り出せないときは URI をそのまま表示する。
    fun shownTarget(uri: String): String = target(uri) ?: uri.trim()

    // 本文中のリンクを (表示文字列, 宛先) の組として取り出す。
    private fun links(markdown: String): List<Pair<String, String>> {
        // Slices the original markdown by the node's offsets, so the text keeps its brackets and
        // markers.
        fun text(node: ASTNode) = node.getTextInNode(markdown).toString()

        // Looks only at direct children and takes the first match.
        fun ASTNode.child(type: IElementType) = children.firstOrNull { it.type == type }

        // Pre-order walk, parent before children, so pairs come out in document order.
        fun walk(nodes: MutableList<ASTNode>, node: ASTNode) {
            nodes += node
            node.children.forEach { walk(nodes, it) }
        }

        val root = MarkdownParser(GFMFlavourDescriptor())
            .buildMarkdownTreeFromString(markdown)
        val nodes = mutableListOf<ASTNode>()
        walk(nodes, root)
        // Keys are normalized labels; with duplicate labels `toMap` keeps the last definition.
        val definitions = nodes.filter { it.type == MarkdownElementTypes.LINK_DEFINITION }
            .mapNotNull { node ->
                val name = node.child(MarkdownElementTypes.LINK_LABEL) ?: return@mapNotNull null
                val destination = node.child(MarkdownElementTypes.LINK_DESTINATION) ?: return@mapNotNull null
                label(text(name)) to text(destination)
            }
            .toMap()
        return nodes.mapNotNull { node ->
            when (node.type) {
                MarkdownElementTypes.INLINE_LINK -> {
                    val shown = node.child(MarkdownElementTypes.LINK_TEXT)
                        ?: return@mapNotNull null
                    // A missing destination becomes an empty string, which only matches an empty
                    // URI.
                    text(shown).removeSurrounding("[", "]") to
                        (node.child(MarkdownElementTypes.LINK_DESTINATION)?.let(::text).orEmpty())
                }

                MarkdownElementTypes.FULL_REFERENCE_LINK,
                MarkdownElementTypes.SHORT_REFERENCE_LINK,
                -> {
                    // 参照定義を解決できないものは拾わない。
                    val label = node.child(MarkdownElementTypes.LINK_LABEL)
                        ?: return@mapNotNull null
                    // A short reference such as "[foo]" has no separate text, so the label itself
                    // is what is shown.
                    val shown = node.child(MarkdownElementTypes.LINK_TEXT) ?: label
                    val destination = definitions[label(text(label))] ?: return@mapNotNull null
                    text(shown).removeSurrounding("[", "]") to destination
                }

                MarkdownElementTypes.AUTOLINK,
                MarkdownTokenTypes.AUTOLINK,
                MarkdownTokenTypes.EMAIL_AUTOLINK,
                GFMTokenTypes.GFM_AUTOLINK,
                -> text(node).removeSurrounding("<", ">").let { value ->
                    value to if (EMAIL.matches(value)) "mailto:$value" else value
                }

                else -> null
            }
        }
    }

    // 値から宛先のホスト名を取り出す。mailto はアドレスを返し、http(s) 以外のスキームは null。
    // text=true のときはスキームの無い文字列やメールアドレスも受け付ける。
    private fun target(value: String, text: Boolean = false): String? {
        val value = DECORATION.replace(value.trim(), "")
            .removeSurrounding("<", ">")
            .lowercase()
        if (value.startsWith("mailto:")) {
            val recipient = value.removePrefix("mailto:").substringBefore('?')
            return recipient.takeIf(EMAIL::matches)
        }
        if (text && EMAIL.matches(value)) return value
        val scheme = SCHEME.find(value)?.value
        if (scheme != null) {
            if (scheme !in listOf("http://", "https://")) return null
        } else if (!text) {
            return null
        }
        val rest = if (scheme != null) value.drop(scheme.length) else value
        return rest.takeWhile { it !in "/?#\\" && !it.isWhitespace() }
            .substringAfterLast('@').substringBefore(':').trimEnd('.').removePrefix("www.")
            .takeIf { it.contains('.') || it == "localhost" }
    }

    /**
     * "[Foo  Bar]" and "foo bar" both normalize to "foo bar", matching the case- and
     * space-insensitive reference lookup.
     */
    private fun label(text: String) = text.removeSurrounding("[", "]")
        .trim().lowercase().replace(Regex("""\s+"""), " ")

    private fun normalize(uri: String) = uri.trim().removeSurrounding("<", ">")
}
