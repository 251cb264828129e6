/*
 * Turns a parsed rich document into Compose views, one per block, in document order. RichContent
 * lays the blocks out in a column, and RichBlockView picks a view for each block type.
 * RichBlockView calls itself for blocks nested in lists and quotes. spansOf turns inline spans
 * into styled, clickable text, and alignOf maps the alignment strings. Image and video sources
 * pass through the caller's mediaUrl, and a null result means the block is skipped.
 */
package org.selnonia.app.ui.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.rich.RichBlock
import org.selnonia.app.shared.rich.RichCode
import org.selnonia.app.shared.rich.RichDocument
import org.selnonia.app.shared.rich.RichHeading
import org.selnonia.app.shared.rich.RichImage
import org.selnonia.app.shared.rich.RichList
import org.selnonia.app.shared.rich.RichParagraph
import org.selnonia.app.shared.rich.RichQuote
import org.selnonia.app.shared.rich.RichRule
import org.selnonia.app.shared.rich.RichSpan
import org.selnonia.app.shared.rich.RichTable
import org.selnonia.app.shared.rich.RichVideo
import org.selnonia.app.ui.common.RemoteImage
import org.selnonia.app.ui.common.VideoTile

/**
 * 게시글 본문(RichText로 파싱한 문서)을 블록 순서대로 그린다. 이미지·영상 주소는 [mediaUrl]로
 * 풀고, 허용되지 않는 주소(null)는 그리지 않는다.
 */
@Composable
fun RichContent(document: RichDocument, mediaUrl: (String) -> String?, modifier: Modifier = Modifier) {
    // Blocks stack with 8dp between them and fill the width given by the caller's modifier.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        document.blocks.forEach { RichBlockView(it, mediaUrl) }
    }
}

@Composable
private fun RichBlockView(block: RichBlock, mediaUrl: (String) -> String?) {
    // RichRule is matched as an object by identity; every other block is matched by its type.
    when (block) {
        is RichParagraph -> Text(spansOf(block.spans), Modifier.fillMaxWidth(), textAlign = alignOf(block.align))
        is RichHeading -> Text(
            spansOf(block.spans),
            Modifier.fillMaxWidth(),
            textAlign = alignOf(block.align),
            fontWeight = FontWeight.Bold,
            style = when (block.level) {
                // Level 1 maps to titleLarge and level 2 to titleMedium. Any other level, 3 and up
                // or an out-of-range 0, falls back to titleSmall.
                1 -> MaterialTheme.typography.titleLarge
                2 -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.titleSmall
            },
        )
        is RichList -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each list item is itself a list of blocks drawn recursively, so nested lists and
            // paragraphs inside items work. Ordered markers count up from block.start: with start
            // 3, the third item (i = 2) shows 5.
            block.items.forEachIndexed { i, item ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(if (block.ordered) "${block.start + i}." else "•")
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { item.forEach { RichBlockView(it, mediaUrl) } }
                }
            }
        }
        // 인용: 왼쪽 세로줄 + 흐린 글자색.
        is RichQuote -> Row(Modifier.height(IntrinsicSize.Min)) {
            // The row's IntrinsicSize.Min height lets this 3dp bar match the height of the quoted
            // content.
            Box(Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant))
            Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Quoted blocks go back through RichBlockView, so quotes can contain any block
                // type.
                block.blocks.forEach { RichBlockView(it, mediaUrl) }
            }
        }
        // 코드는 줄바꿈 없이 가로로 스크롤한다.
        is RichCode -> SelectionContainer {
            // softWrap = false keeps each code line whole, and horizontalScroll lets wide lines
            // scroll. SelectionContainer lets the user select and copy the code.
            Text(
                block.text,
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
                    .horizontalScroll(rememberScrollState())
                    .padding(10.dp),
                style = TextStyle(fontFamily = FontFamily.Monospace),
                softWrap = false,
            )
        }
        is RichImage -> mediaUrl(block.src)?.let { RemoteImage(it, block.alt) }
        is RichVideo -> mediaUrl(block.src)?.let { VideoTile(it) }
        is RichTable -> Column(Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
            // Every cell has weight 1f, so cells share a row's width equally; rows with different
            // cell counts end up with different column widths. A divider separates rows. Only row
            // 0 is bold, and only when headerRow is set.
            block.rows.forEachIndexed { r, row ->
                if (r > 0) HorizontalDivider()
                Row(Modifier.fillMaxWidth()) {
                    row.forEach { cell ->
                        Text(
                            cell,
                            Modifier.weight(1f).padding(6.dp),
                            fontWeight = if (r == 0 && block.headerRow) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // A rule is a divider with 4dp of space above and below.
        RichRule -> HorizontalDivider(Modifier.padding(vertical = 4.dp))
    }
}

/** 인라인 서식(굵게·기울임·밑줄·취소선·코드·링크)을 AnnotatedString으로 옮긴다. */
@Composable
private fun spansOf(spans: List<RichSpan>): AnnotatedString {
    // Both theme colors are read once and reused for every span.
    val linkColor = MaterialTheme.colorScheme.primary
    val codeBackground = MaterialTheme.colorScheme.surfaceVariant
    return buildAnnotatedString {
        // Each span gets one SpanStyle, and flags that are off give null or Color.Unspecified so
        // the surrounding text style shows through. A link is always underlined and colored, even
        // without the underline flag. A struck-through link gets underline and line-through
        // combined, and a span with neither gets an empty combination.
        spans.forEach { span ->
            val style = SpanStyle(
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else null,
                textDecoration = TextDecoration.combine(
                    listOfNotNull(
                        TextDecoration.Underline.takeIf { span.underline || span.link != null },
                        TextDecoration.LineThrough.takeIf { span.strike },
                    ),
                ),
                fontFamily = if (span.code) FontFamily.Monospace else null,
                background = if (span.code) codeBackground else Color.Unspecified,
                color = if (span.link != null) linkColor else Color.Unspecified,
            )
            // 링크는 LocalUriHandler(SafeUriHandler)로 열린다.
            val link = span.link
            // The link annotation wraps the styled text, so the whole span forms one clickable
            // region.
            if (link != null) withLink(LinkAnnotation.Url(link)) { withStyle(style) { append(span.text) } }
            else withStyle(style) { append(span.text) }
        }
    }
}

/**
 * Only three strings are recognized; left, null and anything else give Unspecified, so the Text's
 * default alignment applies. right maps to End, which is the right edge in left-to-right layouts
 * and flips in right-to-left ones.
 */
private fun alignOf(align: String?): TextAlign = when (align) {
    "center" -> TextAlign.Center
    "right" -> TextAlign.End
    "justify" -> TextAlign.Justify
    else -> TextAlign.Unspecified
}
