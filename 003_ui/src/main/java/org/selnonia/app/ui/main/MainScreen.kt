/*
 * Lays out the app's main shell, switching by available width between a side rail and a bottom bar
 * that both read and set the same navigator tab. MainScreen keeps one dashboard state for the
 * shell's lifetime, routes any pending link through LinkRoutes, and overlays an animated notice
 * banner at the top. TabContent reads the navigator's top stack route, and RouteContent maps it to
 * a screen. An empty stack shows the selected tab's root screen instead.
 */
package org.selnonia.app.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.activity.ActivityScreen
import org.selnonia.app.ui.activity.RecordDetailScreen
import org.selnonia.app.ui.ai.AiChatScreen
import org.selnonia.app.ui.ai.AiHomeScreen
import org.selnonia.app.ui.board.BoardDetailScreen
import org.selnonia.app.ui.board.BoardHomeScreen
import org.selnonia.app.ui.board.BoardListScreen
import org.selnonia.app.ui.chat.ChatRoomLoader
import org.selnonia.app.ui.chat.ChatRoomScreen
import org.selnonia.app.ui.chat.ChatSnsScreen
import org.selnonia.app.ui.dashboard.DashboardScreen
import org.selnonia.app.ui.dashboard.DashboardState
import org.selnonia.app.ui.mypage.BlockedAccountsScreen
import org.selnonia.app.ui.mypage.ChatNameScreen
import org.selnonia.app.ui.mypage.MypageScreen
import org.selnonia.app.ui.mypage.NotificationSettingsScreen
import org.selnonia.app.ui.sns.SnsPostDetailScreen
import org.selnonia.app.ui.sns.SnsProfileScreen

/** 넓은 화면에서 사이드바를 쓰는 기준 폭. */
private val WIDE: Dp = 840.dp

/**
 * 메인 셸.
 *
 * - 넓은 화면(≥840dp): 좌측 사이드바(NavigationRail) + 우측 콘텐츠
 * - 좁은 화면(<840dp): 하단 탭바(NavigationBar) + 위 콘텐츠
 * - 하위 메뉴가 떠도 사이드바/하단바 유지.
 */
@Composable
fun MainScreen(model: AppModel, navigator: Navigator = remember { Navigator() }) {
    // This scope is cancelled when MainScreen leaves composition, so the DashboardState built with
    // it lives no longer than the shell.
    val scope = rememberCoroutineScope()
    // 대시보드 상태는 셸 수명에 두어 탭 전환 시에도 데이터를 유지한다.
    val dashboard = remember { DashboardState(model, scope) }

    // pending 링크를 실제 라우트로 열기.
    LaunchedEffect(model.pendingLink) {
        model.pendingLink?.let {
            // The link is cleared before it is opened. The effect then restarts on the new null
            // key, finds nothing, and each link is routed only once.
            model.pendingLink = null
            LinkRoutes.open(navigator, it)
        }
    }
    // 셸을 TopStart 로 고정.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // maxWidth comes from the incoming constraints, so the layout switches again whenever the
    // window is resized.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, 900dp or exactly 840dp gives the rail layout, while 600dp gives the bottom
        // bar.
        if (maxWidth >= WIDE) {
            Row(Modifier.fillMaxSize()) {
                NavigationRail(Modifier.fillMaxHeight().padding(top = 8.dp)) {
                    // Every MainTab entry gets an item. Selection compares against navigator.tab,
                    // so the rail and the bar always highlight the same tab.
                    MainTab.entries.forEach { tab ->
                        NavigationRailItem(
                            selected = navigator.tab == tab,
                            onClick = { navigator.select(tab) },
                            icon = { Icon(TabIcon.of(tab), contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
                VerticalDivider()
                // weight(1f) gives the content all the width left after the rail and the divider.
                Surface(Modifier.weight(1f).fillMaxHeight()) {
                    TabContent(model, navigator, dashboard)
                }
            }
        } else {
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        MainTab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = navigator.tab == tab,
                                onClick = { navigator.select(tab) },
                                icon = { Icon(TabIcon.of(tab), contentDescription = null) },
                                label = { Text(tab.label, maxLines = 1) },
                            )
                        }
                    }
                },
            ) { pad ->
                Surface(Modifier.padding(pad).fillMaxSize()) {
                    // Scaffold's padding keeps the content clear of the bottom bar.
                    TabContent(model, navigator, dashboard)
                }
            }
        }
    }
    // 알림 배너는 셸 위에 겹친다 — 콘텐츠를 밀어내지 않음.
    val banner = model.banner
    // The banner is read once into a local value, so visibility and content agree within the same
    // composition.
    AnimatedVisibility(
        visible = banner != null,
        modifier = Modifier.align(Alignment.TopCenter),
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
    ) {
        banner?.let {
            NoticeBanner(
                it,
                onDismiss = MainScreenDismissBanner(model),
                onOpen = MainScreenOpenBanner(model),
            )
        }
    }
    }  // Box(셸 TopStart 고정)
}

/** 활성 탭의 콘텐츠 = 탭 루트 + 그 스택 최상단 하위 메뉴. */
@Composable
private fun TabContent(model: AppModel, navigator: Navigator, dashboard: DashboardState) {
    // Sub-menu screens call this to pop themselves off the navigator stack.
    val back: () -> Unit = { navigator.back() }
    // This is null when the tab's stack is empty, and RouteContent treats that as the tab root.
    val top = navigator.stack.lastOrNull()
    // 탭·스택 크기·최상단 라우트 중 하나라도 바뀌면 콘텐츠를 새로 만든다.
    key(navigator.tab, navigator.stack.size, top) {
        // The key includes the stack size. Pushing a route equal to the current top still changes
        // the key and rebuilds the screen, dropping any state remembered inside it.
        RouteContent(model, navigator, dashboard, top, back)
    }  // key(navigator.tab, navigator.stack.size, top)
}

/**
 * Chooses the screen for a route: null picks the selected tab's root screen, and any other route
 * picks its sub-menu screen. Root screens get navigator::push to open sub-menus, and sub-menu
 * screens get back to close themselves.
 */
@Composable
private fun RouteContent(
    model: AppModel,
    navigator: Navigator,
    dashboard: DashboardState,
    route: Route?,
    back: () -> Unit,
) {
    when (route) {
        // 탭 루트(스택 비었음)
        null -> when (navigator.tab) {
            // The dashboard receives the shell-owned state rather than the model, so its data
            // survives tab switches.
            MainTab.DASHBOARD -> DashboardScreen(dashboard, navigator::push)
            MainTab.MYPAGE -> MypageScreen(model, navigator::push)
            // Activity and chat roots also receive the navigator itself, besides push.
            MainTab.ACTIVITY -> ActivityScreen(model, navigator, navigator::push)
            MainTab.CHAT -> ChatSnsScreen(model, navigator, navigator::push)
            MainTab.AI -> AiHomeScreen(model, navigator::push)
        }
        // 스택 최상단 하위 메뉴
        Route.BoardHome -> BoardHomeScreen(model, back, navigator::push)
        is Route.BoardList -> BoardListScreen(model, route.key, route.name, back, navigator::push)
        is Route.BoardDetail -> BoardDetailScreen(model, route.key, route.id, back)
        is Route.RecordDetail -> RecordDetailScreen(model, route.id, back)
        is Route.Chat -> ChatRoomScreen(model, route.room, back)
        is Route.ChatById -> ChatRoomLoader(model, route.roomId, back)
        // SNS 상세/프로필
        is Route.SnsPost -> SnsPostDetailScreen(model, route.id, route.caps, back, navigator::push)
        is Route.SnsProfile -> SnsProfileScreen(model, route.handle, route.caps, back, navigator::push)
        is Route.AiConversation -> AiChatScreen(model, route.chat, back)
        // The object routes ChatName, NotificationSettings and BlockedAccounts carry no arguments
        // and only need the model and back.
        Route.ChatName -> ChatNameScreen(model, back)
        Route.NotificationSettings -> NotificationSettingsScreen(model, back)
        Route.BlockedAccounts -> BlockedAccountsScreen(model, back)
    }
}
