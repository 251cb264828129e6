/*
 * Pins down how RichText.parse turns stored post content into RichDocument blocks plus a
 * plain-text rendering. ProseMirror-style JSON nodes map to typed blocks: headings, paragraphs of
 * styled spans, lists, quotes, code, media, rules and tables. Stringified, wrapped, single-node
 * and bare-content inputs unwrap to the same document. Anything that is not a document becomes one
 * paragraph per line. Unknown nodes keep their text and media without a source disappear, so
 * unrecognised content is kept as text rather than rejected.
 */
package org.selnonia.app.shared.rich

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Each test compares whole block lists, so the data classes' equality decides the outcome,
 * including defaulted fields such as align and headerRow.
 */
class RichTextTest {

    @Test
    fun parsesProseMirrorDocument() {
        val doc = RichText.parse(
            """
            {"type":"doc","content":[
              {"type":"heading","attrs":{"level":3},"content":[{"type":"text","text":"Title"}]},
              {"type":"paragraph","attrs":{"textAlign":"center"},"content":[
                {"type":"text","text":"bold","marks":[{"type":"bold"}]},
                {"type":"hardBreak"},
                {"type":"text","text":"link","marks":[{"type":"link","attrs":{"href":"https://x.example/a"}},{"type":"italic"}]}]},
              {"type":"orderedList","attrs":{"start":3},"content":[
                {"type":"listItem","content":[{"type":"paragraph","content":[{"type":"text","text":"one"}]}]},
                {"type":"listItem","content":[{"type":"paragraph","content":[{"type":"text","text":"two"}]}]}]},
              {"type":"blockquote","content":[{"type":"paragraph","content":[{"type":"text","text":"quoted"}]}]},
              {"type":"codeBlock","content":[{"type":"text","text":"val x = 1"}]},
              {"type":"image","attrs":{"src":"/img/1.png","alt":"pic"}},
              {"type":"horizontalRule"},
              {"type":"table","content":[
                {"type":"tableRow","content":[{"type":"tableHeader","content":[{"type":"paragraph","content":[{"type":"text","text":"h1"}]}]},
                                              {"type":"tableHeader","content":[{"type":"paragraph","content":[{"type":"text","text":"h2"}]}]}]},
                {"type":"tableRow","content":[{"type":"tableCell","content":[{"type":"paragraph","content":[{"type":"text","text":" a "}]}]},
                                              {"type":"tableCell","content":[{"type":"paragraph","content":[{"type":"text","text":"b"}]}]}]}]}
            ]}
            """,
        )
        // hardBreak becomes a span holding a newline inside the same paragraph, and a span with a
        // link mark also keeps its other marks, here italic.
        val para = RichParagraph(
            listOf(
                RichSpan("bold", bold = true),
                RichSpan("\n"),
                RichSpan("link", italic = true, link = "https://x.example/a"),
            ),
            align = "center",
        )
        // The ordered list's start comes from attrs, and each list item is its own block list.
        // Table cells flatten to trimmed strings, so " a " becomes "a", and a header row sets
        // headerRow.
        assertEquals(
            listOf(
                RichHeading(3, listOf(RichSpan("Title"))),
                para,
                RichList(
                    ordered = true,
                    start = 3,
                    items = listOf(
                        listOf(RichParagraph(listOf(RichSpan("one")))),
                        listOf(RichParagraph(listOf(RichSpan("two")))),
                    ),
                ),
                RichQuote(listOf(RichParagraph(listOf(RichSpan("quoted"))))),
                RichCode("val x = 1"),
                RichImage("/img/1.png", "pic"),
                RichRule,
                RichTable(listOf(listOf("h1", "h2"), listOf("a", "b")), headerRow = true),
            ),
            doc.blocks,
        )
        // plain joins blocks with newlines. The image and the rule each add an empty line, which
        // gives three newlines between val x = 1 and the table; table rows join their cells with "
        // | ".
        assertEquals("Title\nbold\nlink\none\ntwo\nquoted\nval x = 1\n\n\nh1 | h2\na | b", doc.plain)
    }

    @Test
    fun unwrapsStringifiedAndWrappedDocuments() {
        val inner = """{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"hi"}]}]}"""
        val expected = RichText.parse(inner)
        assertEquals(listOf(RichParagraph(listOf(RichSpan("hi")))), expected.blocks)
        // A document stored as a JSON string, and the {original: …} wrapper.
        assertEquals(expected, RichText.parse("\"" + inner.replace("\"", "\\\"") + "\""))
        // The value under original is used, and the outer type is ignored.
        assertEquals(expected, RichText.parse("""{"original":$inner,"type":"ignored"}"""))
        // A single block node and a bare content array.
        assertEquals(expected, RichText.parse("""{"type":"paragraph","content":[{"type":"text","text":"hi"}]}"""))
        // An object with content but no type is read as a document body.
        assertEquals(expected, RichText.parse("""{"content":[{"type":"paragraph","content":[{"type":"text","text":"hi"}]}]}"""))
    }

    @Test
    fun plainTextAndNonDocumentJsonBecomeParagraphsPerLine() {
        // The brace in the second line does not make the input JSON; a failed parse falls back to
        // one paragraph per line, and plain keeps the text unchanged.
        val doc = RichText.parse("first line\nsecond {not json")
        assertEquals(
            listOf(RichParagraph(listOf(RichSpan("first line"))), RichParagraph(listOf(RichSpan("second {not json")))),
            doc.blocks,
        )
        assertEquals("first line\nsecond {not json", doc.plain)
        // Valid JSON that is not an object, such as a number, is also treated as text.
        assertEquals(RichDocument(listOf(RichParagraph(listOf(RichSpan("42")))), "42"), RichText.parse("42"))
        // Blank and null input both give an empty document rather than an empty paragraph.
        assertTrue(RichText.parse("  ").isEmpty)
        assertTrue(RichText.parse(null).isEmpty)
    }

    @Test
    fun unknownNodesKeepTheirTextAndMediaWithoutSourceIsDropped() {
        val doc = RichText.parse(
            """
            {"type":"doc","content":[
              {"type":"callout","content":[{"type":"paragraph","content":[{"type":"text","text":"a"}]},
                                           {"type":"paragraph","content":[{"type":"text","text":"b"}]}]},
              {"type":"mystery"},
              {"type":"image","attrs":{"src":""}},
              {"type":"video","attrs":{}},
              {"type":"video","attrs":{"src":"/v.mp4"}},
              {"type":"heading","content":[{"type":"mention","content":[{"type":"text","text":"@kim"}]}]}
            ]}
            """,
        )
        // The callout's two paragraphs merge into one paragraph joined by a newline, and mystery
        // has no text, so it vanishes. Images with an empty src and videos without one are
        // dropped. A heading without a level becomes level 2, and the mention's inner text becomes
        // a plain span.
        assertEquals(
            listOf(
                RichParagraph(listOf(RichSpan("a\nb"))),
                RichVideo("/v.mp4"),
                RichHeading(2, listOf(RichSpan("@kim"))),
            ),
            doc.blocks,
        )
    }
}
