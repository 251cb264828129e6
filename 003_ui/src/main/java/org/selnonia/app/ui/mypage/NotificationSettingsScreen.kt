/*
 * Shows the account's notification settings as a list of cards and lets each one be edited in
 * place. NotificationSettingsScreen loads the list once into remembered state and draws one card
 * per setting. It passes the same scope, model, list state and error state to
 * NotificationSettingsSectionContent for each card's controls. Edits go through change, which
 * rewrites the shared list at once and saves in the background, restoring the old entry and
 * writing a message if saving fails.
 */
package org.selnonia.app.ui.mypage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.selnonia.app.shared.account.NotificationSetting
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.CenteredList
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.SectionCard
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

@Composable
fun NotificationSettingsScreen(model: AppModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts empty, so only the section title shows until loading succeeds.
    val settings = remember { mutableStateOf<List<NotificationSetting>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // The first onFailure runs rethrowIfCancelled before the second one records a message, so
        // if that call throws, no error text is written.
        runCatching { model.account.notificationSettings() }.onFailure { it.rethrowIfCancelled() }.onSuccess { settings.value = it }.onFailure { error.value = it.userMessage() }
    }

    ScreenScaffold("알림", onBack) {
        CenteredList(spacing = 20.dp) {
            item { SectionTitle("등록한 알림") }
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // Setting ids are the lazy-list keys, so they must be unique within the list, because
            // Compose rejects duplicate keys in one lazy list.
            items(settings.value, key = { it.id }) { setting ->
                BasicAppCard {
                    Text(setting.title.orEmpty(), fontWeight = FontWeight.SemiBold)
                    setting.description?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // The returned ColumnScope lambda is called with the card's own receiver, so
                    // its content is laid out inside the card's column.
                    NotificationSettingsSectionContent(setting, scope, model, settings, error)(this)
                }
            }
        }
    }
}

// Applies the change optimistically and restores the previous setting if saving fails.
internal fun change(
    scope: CoroutineScope,
    settings: MutableState<List<NotificationSetting>>,
    model: AppModel,
    error: MutableState<String?>,
    setting: NotificationSetting,
    updated: NotificationSetting,
) {
    // Entries are matched by id, not by position: changing A1 to A2 in [A1, B1] gives [A2, B1]
    // before the save starts.
    settings.value = settings.value.map { if (it.id == setting.id) updated else it }
    scope.launch {
        runCatching { model.account.saveNotificationSetting(updated) }.onFailure { it.rethrowIfCancelled() }.onFailure {
            error.value = it.userMessage()
            // The rollback maps the list as it is now, not a copy from before the save. If B1
            // became B2 while A2 was saving, a failed save yields [A1, B2].
            settings.value = settings.value.map { item -> if (item.id == setting.id) setting else item }
        }
    }
}

@Composable
internal fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the switch does not use, which pushes the
        // switch to the end of the row.
        Text(label, modifier = Modifier.weight(1f))
        // The switch does not change itself. It shows the value passed in as checked until the
        // caller updates it through onChange.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** 목록 위에 붙는 작은 제목. */
@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 4.dp))
}

/** 제목 없는 카드 한 장. */
@Composable
private fun BasicAppCard(content: @Composable ColumnScope.() -> Unit) = SectionCard(content = content)
