package org.selnonia.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.selnonia.app.shared.chat.ChatContact
import org.selnonia.app.shared.chat.ChatRoom
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.StaffBadge
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** 새 1:1 대화: 아이디로 회원을 찾아 고르면 그 회원과의 방을 열거나 만든다. */
@Composable
fun ContactSearchDialog(model: AppModel, onDismiss: () -> Unit, onStarted: (ChatRoom) -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<ChatContact>>(emptyList()) }
    var starting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // 입력이 멈춘 뒤 찾는다. 두 글자 미만이면 contacts가 요청 없이 빈 목록을 준다.
    LaunchedEffect(query) {
        delay(300)
        runCatching { model.chat.contacts(query) }
            .onFailure { rethrowIfCancelled(it) }
            .onSuccess { results = it; error = null }
            .onFailure { error = userMessage(it) }
    }

    fun start(contact: ChatContact) {
        if (starting) return
        starting = true
        scope.launch {
            runCatching { model.chat.direct(contact.accountId) }
                .onFailure { rethrowIfCancelled(it) }
                .onSuccess(onStarted)
                .onFailure { error = userMessage(it) }
            starting = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("새 대화") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = contactIdLabel,
                    leadingIcon = contactSearchIcon,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (starting) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                when {
                    query.trim().length < 2 -> Text(
                        "두 글자 이상 입력해 주세요.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    results.isEmpty() -> Text(
                        "찾는 회원이 없어요.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    else -> LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        items(results, key = { it.accountId }) { contact ->
                            Row(
                                Modifier.fillMaxWidth().clickable(enabled = !starting) { start(contact) }.padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(contact.name)
                                // 표시 이름과 아이디가 다를 때만 아이디를 덧붙인다.
                                contact.username?.takeIf { it != contact.name }?.let {
                                    Text("@$it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                                if (contact.staff) StaffBadge()
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("닫기") } },
    )
}
