/*
 * Renders the my-page screen as a centred, scrollable column of cards: account details,
 * subscriptions, settings links, logout, account deactivation, and the app's client header and
 * version. The subscription list lives in a remembered MutableState. loadSubscriptions fills it
 * once when the screen enters composition, and the refresh action hands the same holder on to be
 * reloaded. Three more remembered states drive the logout confirmation, the deactivation
 * confirmation and a result message dialog. Confirm buttons close their dialog first, then launch
 * the suspend work in the composition's coroutine scope. Settings rows only call onOpen with a
 * Route, so navigation is left to the caller.
 */
package org.selnonia.app.ui.mypage

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.selnonia.app.shared.dashboard.SubscriptionInfo
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.NotificationPreview
import org.selnonia.app.ui.common.ContentMaxWidth
import org.selnonia.app.ui.common.MessageDialog
import org.selnonia.app.ui.common.ScreenScaffold
import org.selnonia.app.ui.common.SectionCard
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.dashboard.SubscriptionRow
import org.selnonia.app.ui.main.Route

/**
 * 내 정보 / 구독 현황 / 설정 / 로그아웃 / 회원탈퇴 / 앱 버전을 보여 주는 마이페이지 화면.
 */
@Composable
fun MypageScreen(model: AppModel, onOpen: (Route) -> Unit) {
    // This scope is tied to the composable's lifetime, so refresh, logout and deactivation
    // coroutines started from click handlers are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // This is kept as a MutableState object rather than a delegated var because the load and
    // refresh helpers write into the holder itself. It starts empty, so the card shows the
    // no-subscription text until the first load returns.
    val subscriptions = remember { mutableStateOf<List<SubscriptionInfo>>(emptyList()) }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmDeactivate by remember { mutableStateOf(false) }
    // The holder itself is passed to deactivateAccount so a suspend function can set the message.
    // The delegated resultMessage below reads and clears the same state.
    val resultMessageState = remember { mutableStateOf<String?>(null) }
    var resultMessage by resultMessageState

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    // Leaving the screen cancels an unfinished load.
    LaunchedEffect(Unit) { loadSubscriptions(model, subscriptions) }

    ScreenScaffold(
        title = "마이페이지",
        actions = {
            IconButton(onClick = {
                scope.launch { refreshAndLoadSubscriptions(model, subscriptions) }
            }) { Icon(Icons.Filled.Refresh, contentDescription = "새로고침") }
        },
    ) {
        // The Box centres the column, which is capped at ContentMaxWidth, so wide screens get a
        // centred strip instead of full-width cards.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Modifier order matters here. widthIn caps the width before fillMaxWidth fills up to
            // that cap, and the padding comes after verticalScroll, so it sits inside the scrolled
            // content and moves with the cards.
            Column(
                modifier = Modifier
                    .widthIn(max = ContentMaxWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                SectionCard("내 정보") {
                    // The loaded profile's username is preferred, then model.username. When both
                    // are null the row shows an empty value.
                    Labeled("아이디", model.profile?.username ?: model.username ?: "")
                    // The divider and email row appear only when a profile exists and its email is
                    // non-null.
                    model.profile?.email?.let { email -> HorizontalDivider(); Labeled("이메일", email) }
                    // 운영진 계정이면 구분 줄을 더해요.
                    if (model.profile?.staff == true) {
                        HorizontalDivider()
                        Labeled("구분", "운영진")
                    }
                }

                SectionCard("구독") {
                    // An empty list covers both "no subscriptions" and a failed load, since
                    // loadSubscriptions turns failures into an empty list.
                    if (subscriptions.value.isEmpty()) {
                        Text("이용 중인 구독이 없습니다.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 8.dp))
                    }
                    subscriptions.value.forEachIndexed { index, subscription ->
                        if (index > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                        SubscriptionRow(subscription)
                    }
                }

                SectionCard("설정") {
                    Link("메신저에 보일 이름", { onOpen(Route.ChatName) })
                    HorizontalDivider()
                    Link("알림", { onOpen(Route.NotificationSettings) })
                    HorizontalDivider()
                    Link("차단한 회원", { onOpen(Route.BlockedAccounts) })
                    // 미리보기 설정이 있을 때만 토글을 보여요.
                    model.settings.notificationPreview?.let { preview ->
                        HorizontalDivider()
                        NotificationPreviewToggle(preview)
                    }
                }

                SectionCard(null) {
                    // This only raises the confirmation flag. The logout itself runs from the
                    // dialog's confirm button.
                    TextButton(onClick = { confirmLogout = true }, modifier = Modifier.fillMaxWidth()) { Text("로그아웃") }
                }

                // 탈퇴 카드와 그 아래 설명을 4dp 간격으로 묶어요.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SectionCard(null) { TextButton(onClick = { confirmDeactivate = true }, modifier = Modifier.fillMaxWidth()) { Text("회원탈퇴", color = MaterialTheme.colorScheme.error) } }
                    Footnote("탈퇴하면 30일 뒤 계정과 개인정보가 삭제(익명화)돼요(이용 제한 중 탈퇴는 5년 뒤). 그 전에 문의하면 되살릴 수 있어요. 법령에 따라 보관해야 하는 기록만 정해진 기간 동안 따로 남겨요.")
                }

                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SectionCard(null) {
                        // The client header and version are joined by a middle dot, and the
                        // footnote asks users to report this value.
                        Labeled("앱", "${model.api.client.clientHeader} · ${model.api.client.version}")
                    }
                    Footnote("문제가 있으면 이 값을 알려 주세요.")
                }
            }
        }
    }

    // The dialog is composed only while the flag is true. Confirming, cancelling or dismissing all
    // reset it, which removes the dialog.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    // AppModel.logout() swallows a failed server logout, and the local session
                    // ends either way.
                    scope.launch { logoutFromMypage(model) }
                }) { Text("로그아웃") }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("취소") } },
            title = { Text("로그아웃할까요?") },
        )
    }
    // This follows the same pattern as logout, except that the message state is handed over so an
    // outcome can surface in the dialog at the end of the screen.
    if (confirmDeactivate) {
        AlertDialog(
            onDismissRequest = { confirmDeactivate = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeactivate = false
                    // Success clears the session, which returns to the login screen. Failure
                    // shows the error's message.
                    scope.launch { deactivateAccount(model, resultMessageState) }
                }) { Text("탈퇴", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmDeactivate = false }) { Text("취소") } },
            title = { Text("정말 탈퇴할까요?") },
            text = { Text("30일 뒤 계정과 개인정보가 삭제돼요(이용 제한 중 탈퇴는 5년 뒤). 그 전에는 되살릴 수 있어요. 법령에 따라 보관해야 하는 기록만 정해진 기간 동안 지속 보존돼요.") },
        )
    }
    // A non-null message shows a dialog. Its dismiss callback sets the state back to null, which
    // removes the dialog on the next recomposition.
    resultMessage?.let { text -> MessageDialog(text) { resultMessage = null } }
}

// 구독 목록을 다시 받아요. 취소가 아닌 실패는 빈 목록으로 보여요.
internal suspend fun loadSubscriptions(model: AppModel, subscriptions: MutableState<List<SubscriptionInfo>>) {
    // runCatching catches every Throwable, including CancellationException. That is why the
    // failure passes through rethrowIfCancelled before getOrDefault replaces it with an empty
    // list.
    subscriptions.value = runCatching { model.dashboard.subscriptions() }
        .onFailure { rethrowIfCancelled(it) }
        .getOrDefault(emptyList())
}

/** 알림에 내용을 보일지 정하는 스위치와 그 설명. */
@Composable
private fun NotificationPreviewToggle(preview: NotificationPreview) {
    // This is a local copy seeded from preview.showContent. remember has no key, so a later change
    // to showContent from elsewhere is not picked up while this toggle stays composed.
    var on by remember { mutableStateOf(preview.showContent) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("알림에 내용 표시", modifier = Modifier.weight(1f))
            // The new value goes to preview.showContent and also to on. The Switch reads on, so
            // setting on is what redraws the switch here.
            Switch(checked = on, onCheckedChange = {
                preview.showContent = it
                on = it
            })
        }
        Text(
            "끄면 '새 알림이 있어요'만 보여요. 켜면 보낸 사람·대화방·활동 이름이 알림 센터에 남고, 로그아웃해도 지워지지 않아요.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The label takes the remaining width through weight(1f). This pushes the value to the right edge,
 * and a long label wraps instead of squeezing the value out.
 */
@Composable
private fun Labeled(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text(label, modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun Link(label: String, onClick: () -> Unit) {
    // The whole row is the click target. clickable comes before padding, so the 12dp vertical
    // padding is inside the tappable area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // The arrow has no content description because the label text already names the row for
        // accessibility.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 카드 아래에 붙는 작은 설명 글. */
@Composable
private fun Footnote(text: String) {
    // The 4dp start padding indents the text slightly from the edge of the card above it.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 4.dp))
}
