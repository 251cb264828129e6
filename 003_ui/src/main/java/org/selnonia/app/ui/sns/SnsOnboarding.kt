/*
 * Renders a one-time profile setup form in which the user picks a handle and a display name, then
 * saves both through model.sns. Typing a handle lowercases it and clears the last availability
 * answer; a keyed effect waits for a pause in typing and asks the server whether the handle is
 * free. The format check, the availability answer and the name length together decide whether the
 * save button is enabled. A successful save calls onDone, and a failed one shows its message above
 * the button.
 */
package org.selnonia.app.ui.sns

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.selnonia.app.shared.sns.SnsApi
import org.selnonia.app.shared.sns.SnsProfileBody
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.FormSection
import org.selnonia.app.ui.common.SectionCard
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

// 최초 핸들 + 보일 이름을 세팅합니다.
@Composable
fun SnsOnboarding(model: AppModel, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var handle by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Three states: null means not checked yet, still waiting, or the lookup failed; true means
    // free; false means taken.
    var available by remember { mutableStateOf<Boolean?>(null) }
    // Set while a save runs; it disables the button and changes its label.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Checked against the already lowercased text, so upper-case input never fails the format on
    // case alone.
    val handleValid = SnsApi.HANDLE.matches(handle)
    val max = SnsApi.DISPLAY_NAME_MAX

    // 핸들 형식이 맞으면 사용 가능 여부를 디바운스 조회합니다.
    LaunchedEffect(handle) {
        // Invalid formats skip the lookup, and available keeps the null that onValueChange set.
        if (!handleValid) return@LaunchedEffect
        // A new handle value restarts this effect and cancels the pending delay, so only a value
        // left unchanged for 400 ms reaches the server.
        delay(400)
        // Failures go through rethrowIfCancelled and then become null through getOrNull, so a
        // failed lookup looks the same as one not yet made.
        available = runCatching { model.sns.handleAvailable(handle) }
            .onFailure { it.rethrowIfCancelled() }
            .getOrNull()
    }

    Box(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SectionCard(null) {
                Text("첫 프로필 만들기")
                Text("교육원 핸들과 보일 이름을 정하면 커뮤니티를 쓸 수 있어요.")
            }

            FormSection("핸들") {
                OutlinedTextField(
                    value = handle,
                    onValueChange = { handle = it.lowercase(); available = null },
                    placeholder = { Text("핸들") },
                    prefix = { Text("@") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The format error takes priority, so an availability message only shows for a
                // well-formed handle.
                when {
                    handle.isNotEmpty() && !handleValid ->
                        Text(
                            "영문 소문자·숫자·밑줄로 4~15자여야 해요.",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                    available == false ->
                        Text(
                            "이미 쓰고 있는 핸들이에요.",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                    available == true ->
                        Text(
                            "쓸 수 있어요.",
                            style = MaterialTheme.typography.labelMedium,
                            color = Color(0xFF2E7D32),
                        )
                }
            }

            FormSection("보일 이름") {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    placeholder = { Text("보일 이름") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Compares the untrimmed length, the same one that canSave uses.
                if (name.length > max) {
                    Text(
                        "${max}자까지 쓸 수 있어요.",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Only a confirmed false blocks saving, so null still allows it. For example, a valid
            // handle whose check is pending, with the name " Kim ", enables the button.
            val canSave = !saving && handleValid && available != false && name.isNotBlank() && name.length <= max
            Button(
                onClick = {
                    saving = true
                    scope.launch {
                        // The name is trimmed before sending, while the handle is sent as typed,
                        // which is already lowercase.
                        val result = runCatching { model.sns.saveProfile(SnsProfileBody(handle, name.trim())) }
                        result.onFailure { it.rethrowIfCancelled() }
                        // onDone runs only on success, and the composable stays on screen after a
                        // failure.
                        if (result.isSuccess) onDone()
                        result.exceptionOrNull()?.let { error = it.userMessage() }
                        // Runs after either outcome, so the button becomes usable again when a
                        // save fails.
                        saving = false
                    }
                },
                enabled = canSave,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (saving) "만드는 중…" else "프로필 만들기") }
        }
    }
}
