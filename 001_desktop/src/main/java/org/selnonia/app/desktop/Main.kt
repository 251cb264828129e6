package org.selnonia.app.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JOptionPane
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.selnonia.app.shared.ClientInfo
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.TtcApp
import org.selnonia.app.shared.socket.InboxNotice
import org.selnonia.app.shared.storage.FileSecureStore
import org.selnonia.app.shared.storage.OwnerOnlyFiles
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.MainApp

/** 데스크톱 최소 창 크기. */
private const val MIN_WIDTH = 400
private const val MIN_HEIGHT = 600

/** 종료 시 서버 로그아웃 상한. 네트워크 정지 등으로 응답이 안 와도 무기한 대기하지 않는다. */
private const val SHUTDOWN_LOGOUT_MS = 3_000L

/** JVM 옵션 환경 변수 거부 안내 — 콘솔과 GUI 다이얼로그 양쪽에서 같은 문구를 쓰도록 한 곳에서 정의한다. */
private const val JVM_OPTIONS_REFUSED =
    "보안을 위해 JVM 옵션 환경 변수가 설정된 상태에서는 실행할 수 없어요."

/**
 * 데스크톱 클라이언트 진입점.
 *
 * 구성:
 * - 창 배치: [WindowPlacementStore]로 위치·크기·배치 상태를 기억·복원한다. 변경 후
 *   debounce 저장하고, 종료 시에도 한 번 더 저장한다.
 * - 트레이: `Tray`로 시스템 트레이를 붙인다. 창 닫기 = 종료. 트레이 메뉴(열기 / 종료).
 *   창 최소화 여부는 모델의 표시 상태(setVisible)에 반영된다.
 * - 백그라운드 알림: 모델이 백그라운드 알림(AppModel.backgroundNotices)을 내보내면
 *   트레이 풍선(Notification)으로 표시한다 — 엿보기 허용(notificationPreview.showContent)이면
 *   알림 제목을, 아니면 generic 문구를 보여준다. 창을 복원(열기)하면 해당 알림을 연다.
 */
fun main() {
    // 보안 우선 정책: JVM 옵션 환경 변수가 설정돼 있으면 다른 초기화보다 먼저 실행을 거부한다.
    val refused = DesktopConfig.refusedJvmOptions()
    if (refused.isNotEmpty()) {
        // stderr 출력 + JOptionPane 안내. 헤드리스 환경에서 Swing UI를 띄우면 HeadlessException이
        // 터질 수 있어, stderr엔 항상 로깅하되 다이얼로그는 헤드리스가 아닐 때만 띄운다.
        System.err.println("[TTC] $JVM_OPTIONS_REFUSED (${refused.joinToString()})")
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, JVM_OPTIONS_REFUSED, TtcApp.MAIN.title,
                JOptionPane.ERROR_MESSAGE)
        }
        // This exits before the shutdown hook is registered, so no session cleanup runs on this
        // path.
        exitProcess(1)
    }

    // macOS 메뉴 바 앱 이름을 창 제목과 동일하게.
    System.setProperty("apple.awt.application.name", TtcApp.MAIN.title)

    val config = DesktopConfig.load()
    // 데이터 디렉토리 트리를 소유자 전용 권한으로 맞춘다. 실패해도 기동은 계속한다.
    runCatching { OwnerOnlyFiles.tree(config.dataDir) }
    val placementStore = WindowPlacementStore(config.dataDir)
    val secureStore = FileSecureStore(config.storeName)
    val sessionStore = SessionStore(secureStore)
    // 알림 미리보기(엿보기) 설정 — 트레이 알림에 제목을 보일지 정한다.
    val notificationPreview = DesktopNotificationPreview(secureStore)
    // 이미지 캐시는 dataDir 아래 전용 디렉토리에 둔다 — 세션을 기억하지 않으면 종료 때 디렉토리째 지운다.
    val imageCache = File(config.dataDir, "cache/images")
    // 자동로그인을 끈 채로 시작하면 직전 실행의 캐시가 남아 있을 수 있어 복원 시점에도 한 번 정리한다.
    if (!sessionStore.remember) imageCache.deleteRecursively()
    val model = AppModel(
        TtcApi(config.apiBase, ClientInfo(TtcApp.MAIN, config.platform, config.version), sessionStore),
        config.settings.copy(
            imageCacheDir = imageCache.absolutePath,
            loginPersistence = sessionStore,
            notificationPreview = notificationPreview,
        ),
    )
    // JVM 종료 훅에서도 같은 종료 정리를 한다 — finished로 한 번만 실행된다.
    val finished = AtomicBoolean(false)
    // Covers exits that never reach quit(). The hook runs on its own thread, so mainShutdown must
    // tolerate being called from outside the UI thread.
    Runtime.getRuntime().addShutdownHook(Thread({ mainShutdown(finished, model, sessionStore, imageCache) }, "ttc-shutdown"))

    application {
        // 기억된 배치로 창 상태를 만든다(기본 크기 1200x800dp).
        val state = remember { placementStore.initialState(DpSize(1200.dp, 800.dp)) }
        val trayState = rememberTrayState()
        // 트레이에서 복원할 메인 창.
        var window by remember { mutableStateOf<ComposeWindow?>(null) }
        // 마지막으로 받은 백그라운드 알림 — 창을 복원(열기)할 때 이 알림을 연다.
        // 복원 즉시 비워 동일 알림을 재오픈하지 않는다.
        var lastNotice by remember { mutableStateOf<InboxNotice?>(null) }
        val mainTitle = TtcApp.MAIN.title

        /** 트레이 "열기" / 트레이 동작 — 최소화를 풀고 창을 앞으로 가져오며, 최근 알림이 있으면 연다. */
        fun restore() {
            state.isMinimized = false
            window?.let { it.isVisible = true; it.toFront(); it.requestFocus() }
            // The notice is opened first and then cleared, so a second restore does not reopen it.
            lastNotice?.let { model.openNotice(it) }
            lastNotice = null
        }

        /** 애플리케이션 종료 — 배치 저장 + 종료 정리 → exitApplication. */
        fun quit() {
            // Saves directly because a move or resize in the last 500 ms may not have reached the
            // debounced save yet.
            placementStore.save(state)
            // 창 닫기 = 종료(최소화 아님).
            mainShutdown(finished, model, sessionStore, imageCache)
            exitApplication()
        }

        Tray(
            icon = painterResource("icon.png"),
            state = trayState,
            tooltip = mainTitle,
            onAction = { restore() },
        ) {
            Item("열기", onClick = { restore() })
            Item("종료", onClick = { quit() })
        }

        // 백그라운드 알림 → 트레이 풍선(Notification). 엿보기가 켜져 있으면 알림 제목을,
        // 꺼져 있으면 generic 문구("새 알림이 있어요")를 보여준다.
        LaunchedEffect(Unit) {
            // Each new notice overwrites lastNotice, so a restore opens only the most recent one.
            model.backgroundNotices.collect { notice ->
                lastNotice = notice
                // showContent is read per notice, so a changed preview setting applies to the next
                // balloon.
                val body = if (notificationPreview.showContent) notice.title else GENERIC_NOTICE
                trayState.sendNotification(Notification(mainTitle, body, Notification.Type.Info))
            }
        }

        Window(
            onCloseRequest = { quit() },
            state = state,
            title = TtcApp.MAIN.title,
            icon = painterResource("icon.png"),
        ) {
            LaunchedEffect(Unit) {
                // Until this effect runs, window is null. A restore() before then only clears the
                // minimized flag.
                window = this@Window.window
                this@Window.window.minimumSize = Dimension(MIN_WIDTH, MIN_HEIGHT)
                // 개발 실행(DesktopConfig.devRun)에서 TTC_DEV_REMOTE=1일 때만 DevRemote를 띄운다.
                if (config.devRun && System.getenv("TTC_DEV_REMOTE") == "1") {
                    // The lambdas hand over the current window and restore action rather than
                    // values captured at start.
                    DevRemote(
                        config.dataDir, model, { window }, { restore() },
                    ).start()
                }
            }
            // 배치 변경 후 debounce 저장 — 드래그/리사이즈 중 매 프레임 쓰지 않도록 500ms.
            LaunchedEffect(Unit) {
                // A change to position, size or placement all trigger a save.
                snapshotFlow { Triple(state.position, state.size, state.placement) }
                    .drop(1) // 초기값은 저장 안 함
                    .debounce(PLACEMENT_SAVE_DELAY_MS)
                    .collect { placementStore.save(state) }
            }
            // 최소화 여부를 모델의 표시 상태에 반영한다.
            LaunchedEffect(Unit) {
                // snapshotFlow emits the current value first, so setVisible is also called once at
                // startup.
                snapshotFlow { state.isMinimized }.collect { minimized ->
                    model.setVisible(!minimized)
                    if (!minimized) lastNotice = null // 사용자가 직접 복원 — 남은 풍선 대상 정리.
                }
            }
            MainApp(model)
        }
    }
}

private const val PLACEMENT_SAVE_DELAY_MS = 500L

// 백그라운드 알림의 generic 문구 — showContent(엿보기)가 꺼졌을 때 제목 대신 노출.
private const val GENERIC_NOTICE = "새 알림이 있어요"

/**
 * 종료 정리 — 창 닫기/트레이 종료와 JVM 종료 훅에서 불리며 한 번만 실행된다.
 *
 * 로그인 상태에서 **세션 기억 OFF** 면 서버 로그아웃을 보내고(최대 [SHUTDOWN_LOGOUT_MS])
 * 이미지 캐시를 지운다. 세션 기억 여부와 무관하게 마지막으로 모델을 닫는다.
 */
private fun mainShutdown(finished: AtomicBoolean, model: AppModel, sessionStore: SessionStore, imageCache: File) {
    // Only the first caller runs the cleanup. quit() runs it before exitApplication, and the
    // shutdown hook that fires afterwards then returns here at once.
    if (!finished.compareAndSet(false, true)) return
    // A remembered session is left alone so the next start can log in automatically. Logout and
    // cache removal happen only when it is not remembered.
    if (model.loggedIn && !sessionStore.remember) {
        // 로그아웃은 최대 3초까지만 기다리고, 실패해도 종료 정리는 계속한다.
        runCatching { runBlocking { withTimeoutOrNull(SHUTDOWN_LOGOUT_MS) { model.logout() } } }
        // Runs even if logout timed out or threw, because runCatching and withTimeoutOrNull both
        // let execution continue.
        imageCache.deleteRecursively()
    }
    // 세션 기억 여부와 무관하게 모델을 닫는다.
    model.close()
}
