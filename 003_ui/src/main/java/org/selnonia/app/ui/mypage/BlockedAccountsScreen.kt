/*
 * Shows blocked accounts from three places, board, messenger and SNS, each in its own card, with
 * an unblock button on every row. Each list starts null, meaning loading, and is filled once by a
 * LaunchedEffect. After a successful unblock, the row is removed from the local list without
 * reloading. A single error string is shared by all loads and unblocks, so a later failure
 * overwrites an earlier message.
 */
package org.selnonia.app.ui.mypage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.selnonia.app.shared.board.BoardBlock
import org.selnonia.app.shared.chat.ChatBlock
import org.selnonia.app.shared.sns.SnsProfile
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.SectionCard
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * 게시판·메신저·SNS에서 차단한 회원 목록. 줄마다 차단을 풀 수 있어요.
 */
@Composable
fun BlockedAccountsScreen(model: AppModel, onBack: () -> Unit) {
    // Unblock requests are launched in this composition-bound scope, so they end when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // null은 아직 불러오기 전이에요.
    var boards by remember { mutableStateOf<List<BoardBlock>?>(null) }
    var chats by remember { mutableStateOf<List<ChatBlock>?>(null) }
    var sns by remember { mutableStateOf<List<SnsProfile>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // 세 목록은 따로 불러와요. 하나가 실패하면 그 목록만 비고 오류 한 줄이 보여요.
    LaunchedEffect(Unit) {
        // The three loads run one after another in this order. A failed load becomes an empty list
        // rather than staying null, so its card shows the empty text instead of loading forever.
        // Each throwable goes through rethrowIfCancelled before error is set.
        boards = runCatching { model.boards.blocks() }
            .onFailure { it.rethrowIfCancelled(); error = it.userMessage() }
            .getOrDefault(emptyList())
        chats = runCatching { model.chat.blocks() }
            .onFailure { it.rethrowIfCancelled(); error = it.userMessage() }
            .getOrDefault(emptyList())
        sns = runCatching { model.sns.blocks() }
            .onFailure { it.rethrowIfCancelled(); error = it.userMessage() }
            .getOrDefault(emptyList())
    }

    // 풀기에 성공하면 그 줄만 목록에서 빼요. 실패하면 줄은 그대로 두고 문구를 보여요.
    fun unblock(request: suspend () -> Unit, done: () -> Unit) {
        // Clearing error before the request removes any stale message from a load or an earlier
        // unblock as soon as the user tries again.
        error = null
        scope.launch {
            // The first onFailure lets rethrowIfCancelled see the throwable before the second
            // writes the message. done runs only when request returns normally.
            runCatching { request() }
                .onFailure { it.rethrowIfCancelled() }
                .onSuccess { done() }
                .onFailure { error = it.userMessage() }
        }
    }

    ScreenScaffold("차단한 회원", onBack) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(
                modifier = Modifier
                    .widthIn(max = ContentMaxWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                SectionCard("게시판") {
                    // A board block's null username shows as an empty name. minus reads the list
                    // current at completion time and drops the first equal element, so unblocks
                    // finishing in any order each remove only their own row.
                    BlockedList(boards, { it.username.orEmpty() }) { b ->
                        unblock({ unblockBoardAccount(model, b) }) { boards = boards?.minus(b) }
                    }
                }
                SectionCard("메신저") {
                    // Messenger and SNS rows use the entry's name as it is; removal works the same
                    // way as for board rows.
                    BlockedList(chats, { it.name }) { c ->
                        unblock({ unblockChatAccount(model, c) }) { chats = chats?.minus(c) }
                    }
                }
                SectionCard("SNS") {
                    BlockedList(sns, { it.name }) { p ->
                        unblock({ unblockSnsAccount(model, p) }) { sns = sns?.minus(p) }
                    }
                }
            }
        }
    }
}

/** 차단 목록 한 묶음: 이름과 "차단 해제" 단추가 한 줄씩. */
@Composable
private fun <T> BlockedList(items: List<T>?, name: (T) -> String, onUnblock: (T) -> Unit) {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    when {
        // Null means still loading. An empty list covers both "nothing blocked" and a failed load,
        // whose reason appears in the error line.
        items == null -> Text("불러오는 중…", color = secondary, modifier = Modifier.padding(vertical = 8.dp))
        items.isEmpty() -> Text("차단한 회원이 없어요.", color = secondary, modifier = Modifier.padding(vertical = 8.dp))
        else -> items.forEachIndexed { index, item ->
            if (index > 0) HorizontalDivider()
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(name(item), modifier = Modifier.weight(1f))
                TextButton(onClick = { onUnblock(item) }) { Text("차단 해제") }
            }
        }
    }
}
