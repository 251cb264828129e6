/*
 * Renders the SNS tab by fetching capabilities from model.sns.access() and choosing among error,
 * loading, plan-unavailable, onboarding and feed views. A local load() stores either the
 * capabilities or a user-facing error message. It runs when model.features changes, from the
 * refresh action, and after onboarding finishes. A refresh counter is passed to the feed list and
 * is bumped by the refresh button and after a post. The compose dialog overlays the scaffold while
 * composing is set and capabilities exist.
 */
package org.selnonia.app.ui.sns

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.EmptyState
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.main.Navigator
import org.selnonia.app.ui.main.Route

/** SNS 루트. 프로필이 있으면 피드, 없고 참여 자격이 있으면 온보딩. */
@Composable
fun SnsHomeScreen(
    model: AppModel,
    navigator: Navigator,
    picker: @Composable () -> Unit,
    onOpen: (Route) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var caps by remember { mutableStateOf<SnsCapabilities?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only its changes matter: each increment hands SnsFeedList a new refresh value.
    var refresh by remember { mutableIntStateOf(0) }
    var composing by remember { mutableStateOf(false) }

    // Cancellation is rethrown before anything is stored, so a cancelled launch is not shown as an
    // error. On failure caps keeps its last value, so a failed reload after a success leaves the
    // loaded view in place.
    suspend fun load() {
        runCatching { model.sns.access() }
            .onFailure { rethrowIfCancelled(it) }
            .onSuccess {
                caps = it
                error = null
            }
            .onFailure { error = userMessage(it) }
    }

    // 기능 플래그가 바뀌면 다시 불러온다.
    LaunchedEffect(model.features) { load() }

    val current = caps
    // Gates the compose button: it appears only with loaded capabilities, basic access and a
    // profile.
    val ready = current != null && current.basic && current.hasProfile

    ScreenScaffold(
        "SNS",
        actions = {
            IconButton(onClick = {
                scope.launch { load() }
                refresh++
            }) { Icon(Icons.Filled.Refresh, contentDescription = null) }
            if (ready) {
                // Disabled whenever suspendedUntil is non-null, whatever its value.
                IconButton(onClick = { composing = true }, enabled = current.suspendedUntil == null) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                }
            }
        },
        tabPicker = picker,
        content = {
            when {
                // Shown only before any success; once caps is set, a later error stays in state
                // but is not displayed.
                current == null && error != null -> EmptyState(
                    "SNS를 불러오지 못했어요",
                    Icons.Filled.Info,
                    description = error,
                )
                current == null -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
                // Checked before hasProfile, so an account without basic access never reaches
                // onboarding.
                !current.basic -> EmptyState(
                    "SNS를 쓸 수 없는 계정이에요",
                    Icons.Filled.Info,
                    description = "지금 이용 중인 플랜에는 SNS가 들어 있지 않아요.",
                )
                // Reloading after onboarding lets hasProfile turn true, which swaps onboarding for
                // the feed.
                !current.hasProfile -> SnsOnboarding(model) {
                    scope.launch { load() }
                }
                else -> SnsFeedList(
                    model,
                    navigator,
                    current,
                    refresh = refresh,
                    onOpen = onOpen,
                )
            }
        },
    )

    if (composing && current != null) {
        // onPosted bumps refresh so the feed list is given a new counter value after a post.
        SnsComposeDialog(
            model,
            current,
            null,
            onClose = { composing = false },
            onPosted = { refresh++ },
        )
    }
}
