/*
 * Renders one chat message as a tinted, rounded bubble: user text as plain selectable text,
 * assistant replies as Markdown. For assistant replies, ConfirmingLinks swaps the LocalUriHandler
 * seen by the Markdown content, so each link click is checked with SafeUriHandler.isAllowed and
 * MarkdownLinks.needsConfirm first. A click that needs confirmation is stored in pendingUri state,
 * which shows a dialog, and the outer handler opens the link only after the user confirms.
 */
package org.selnonia.app.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.model.rememberMarkdownState

import org.selnonia.app.ui.common.MarkdownLinks
import org.selnonia.app.ui.common.SafeUriHandler

/**
 * 어시스턴트 답변을 마크다운으로 렌더링.
 * 마크다운 원문은 가공하지 않고 그대로 m3 Markdown에 넘긴다. 사용자 버블은 원문 텍스트.
 */
@Composable
fun AiBubble(text: String, fromUser: Boolean) {
    val bg = if (fromUser) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f)
    // Horizontal placement comes from the weighted spacers, not the arrangement: a leading spacer
    // takes the leftover width and pushes user bubbles right, while a trailing one keeps assistant
    // bubbles left.
    Row(modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        if (fromUser) Spacer(Modifier.weight(1f).widthIn(min = 40.dp))
        Box(modifier = Modifier.widthIn(max = 640.dp)
            .background(bg, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart) {
            // 답변 텍스트도 드래그 선택·복사 가능
            SelectionContainer {
                if (fromUser) {
                    Text(text)
                } else {
                    // 마크다운 링크는 필요하면 확인을 거친 뒤 외부로 이동.
                    // 그 자리에서 파싱해, 새 버블이 빈 채로 먼저 그려져 스크롤이 어긋나는 일이 없게 한다.
                    ConfirmingLinks(markdown = text) { Markdown(rememberMarkdownState(text, immediate = true)) }
                }
            }
        }
        if (!fromUser) Spacer(Modifier.weight(1f).widthIn(min = 20.dp))
    }
}

/**
 * 마크다운 안의 링크 클릭을 가로채, 확인이 필요한 링크는 확인 대화상자를 띄운 뒤 외부 이동하는 UriHandler를 주입.
 * needsConfirm이 false이거나 SafeUriHandler가 허용하지 않는 주소는 바깥 핸들러로 그대로 넘긴다.
 */
@Composable
private fun ConfirmingLinks(markdown: String, content: @Composable () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // Null means no dialog; a non-null value is the link waiting for the user's choice, kept per
    // bubble across recompositions.
    var pendingUri by remember { mutableStateOf<String?>(null) }
    // Keyed on both the outer handler and the message text, so needsConfirm always checks against
    // the current markdown.
    val handler = remember(uriHandler, markdown) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // Only links that pass both checks are deferred to the dialog; every other link
                // goes to the outer handler at once.
                if (SafeUriHandler.isAllowed(uri) && MarkdownLinks.needsConfirm(markdown, uri)) {
                    pendingUri = uri
                } else {
                    uriHandler.openUri(uri)
                }
            }
        }
    }
    // Only content sees the replacement handler; the dialog below still opens links through the
    // outer uriHandler captured above.
    CompositionLocalProvider(LocalUriHandler provides handler, content = content)

    // 대화상자는 다른 창에 그려지므로 바깥 SelectionContainer 에 글을 등록하지 않는다.
    pendingUri?.let { shownUri -> DisableSelection {
        // Confirm clears pendingUri before opening, so the dialog closes even if opening throws,
        // and runCatching keeps that exception from escaping the click; dismiss and cancel only
        // clear the state.
        AlertDialog(
            onDismissRequest = { pendingUri = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingUri = null
                    runCatching { uriHandler.openUri(shownUri) }
                }) { Text("이동") }
            },
            dismissButton = {
                TextButton(onClick = { pendingUri = null }) { Text("취소") }
            },
            text = { Text("이 주소로 이동할까요?\n" + MarkdownLinks.shownTarget(shownUri)) },
        )
    } }
}
