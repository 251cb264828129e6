/*
 * Lets the user choose which name the messenger shows: the SNS name, the username or a custom
 * nickname. The profile is fetched once; until it arrives, source defaults to SNS and nickname is
 * empty, and both are then overwritten from the profile. Saving sends the chosen source with the
 * nickname text and replaces the profile with the server's reply, so the "current name" line shows
 * what was saved. One message state carries the load failure, the save confirmation and save
 * errors.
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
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
import org.selnonia.app.shared.account.ChatProfile
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.SectionCard
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/**
 * 메신저에서 다른 회원에게 보일 이름을 고르는 화면.
 * SNS 이름, 아이디, 직접 정한 닉네임 가운데 하나를 골라 저장해요.
 */
@Composable
fun ChatNameScreen(model: AppModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var profile by remember { mutableStateOf<ChatProfile?>(null) }
    // source holds one of the strings SNS, USERNAME or NICKNAME, which the options compare
    // against. The loaded nameSource is copied in as it is, so any other value leaves no option
    // selected.
    var source by remember { mutableStateOf("SNS") }
    // The nickname is kept when another source is chosen. It is sent with every save, whatever the
    // source.
    var nickname by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // On success, profile, source and nickname are set together, and a null nickname becomes
        // empty text.
        runCatching { model.account.chatProfile() }
            .onFailure { it.rethrowIfCancelled() }
            .onSuccess { profile = it; source = it.nameSource; nickname = it.nickname.orEmpty() }
            .onFailure { message = it.userMessage() }
    }

    ScreenScaffold("메신저에 보일 이름", onBack) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(
                modifier = Modifier
                    .widthIn(max = ContentMaxWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // profile is copied to a local val so the null check below can smart-cast it.
                val current = profile
                // 불러오기 전에는 돌림표, 실패하면 그 문구만 보여요.
                if (current == null) {
                    // Before a profile exists, a non-null message can only come from the load
                    // failure, so it is shown in the error color in place of the spinner.
                    val failed = message
                    if (failed != null) Text(failed, color = MaterialTheme.colorScheme.error)
                    else CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                } else {
                    SectionCard("보일 이름") {
                        // Without an SNS name, a placeholder text is shown, but the option can
                        // still be selected.
                        NameOption("SNS 이름", current.snsName ?: "SNS 프로필이 없어요", source == "SNS") { source = "SNS" }
                        HorizontalDivider()
                        NameOption("아이디", current.username.orEmpty(), source == "USERNAME") { source = "USERNAME" }
                        HorizontalDivider()
                        NameOption("닉네임", "직접 정한 이름", source == "NICKNAME") { source = "NICKNAME" }
                        // The field is shown only for NICKNAME, but its text survives switching to
                        // another option and back.
                        if (source == "NICKNAME") {
                            OutlinedTextField(
                                value = nickname,
                                onValueChange = { nickname = it },
                                placeholder = { Text("닉네임") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    Text(
                        "지금 보이는 이름: ${current.displayName.orEmpty()}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                    // After loading, message is shown in a neutral color, whether it holds the
                    // save confirmation or a save error.
                    message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // 닉네임을 고르면 빈 닉네임으로는 저장할 수 없어요.
                    Button(
                        onClick = {
                            saving = true
                            message = null
                            scope.launch {
                                // source and nickname are read when the coroutine runs, and a
                                // successful reply replaces profile. The throwable goes through
                                // rethrowIfCancelled before the message is set.
                                runCatching { model.account.saveChatProfile(source, nickname) }
                                    .onFailure { it.rethrowIfCancelled() }
                                    .onSuccess { profile = it; message = "저장했어요." }
                                    .onFailure { message = it.userMessage() }
                                // saving is reset after either outcome. While it is true, the
                                // button stays disabled, which blocks a second save from
                                // overlapping.
                                saving = false
                            }
                        },
                        enabled = !saving && (source != "NICKNAME" || nickname.isNotBlank()),
                        modifier = Modifier.align(Alignment.End),
                    ) { Text("저장") }
                }
            }
        }
    }
}

/** 이름 소스 하나 — 줄 어디를 눌러도 골라져요. */
@Composable
private fun NameOption(label: String, value: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is the selectable target, and the radio's onClick is null, so a tap anywhere
    // on the row selects it once.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.weight(1f).padding(start = 8.dp))
        // The value keeps its natural width on the right, while the label's weight takes the
        // remaining space.
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
