package org.selnonia.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.account.AccountApi
import org.selnonia.app.shared.activity.ActivityApi
import org.selnonia.app.shared.ai.AiChatApi
import org.selnonia.app.shared.auth.AuthState
import org.selnonia.app.shared.board.BoardApi
import org.selnonia.app.shared.chat.ChatApi
import org.selnonia.app.shared.dashboard.DashboardApi
import org.selnonia.app.shared.link.AppLink
import org.selnonia.app.shared.model.AccountFeatures
import org.selnonia.app.shared.model.AuthProfile
import org.selnonia.app.shared.sns.SnsApi
import org.selnonia.app.shared.socket.InboxNotice
import org.selnonia.app.shared.socket.SocketEvent
import org.selnonia.app.shared.socket.TtcSocket
import org.selnonia.app.ui.common.rethrowIfCancelled

/** Application-wide state owned by the host. Screens observe it; the socket and
 *  session push into it.
 *
 *  Realtime invariants:
 *  - socket lifecycle follows the active account
 *  - permission changes reload account state instead of trusting an event payload
 *  - the chat room being viewed suppresses its own message banner and clears on
 *    account switch
 *  - background notices are handed off while the app is not visible; when
 *    visibility returns, [setVisible] restarts and immediately reconnects the
 *    socket */
class AppModel(
    /** The API that owns the session and creates the socket. */
    val api: TtcApi,
    /** Application settings. */
    val settings: AppSettings,
) {

    /**
     * SupervisorJob keeps one failing child from cancelling the session, socket and update
     * collectors. Main keeps Compose state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val socket: TtcSocket = api.createSocket()

    // Screen-facing APIs, all built on the shared `api`.
    val boards = BoardApi(api)
    val dashboard = DashboardApi(api)
    val account = AccountApi(api)
    val activity = ActivityApi(api)
    val chat = ChatApi(api)
    val sns = SnsApi(api)
    val ai = AiChatApi(api)

    var loggedIn by mutableStateOf(false)
        private set
    var username by mutableStateOf<String?>(null)
        private set
    /** The logged-in account's id, or null when anonymous. */
    var accountId by mutableStateOf<Long?>(null)
        private set
    /** Full profile incl. roles, loaded after login. Null when anonymous or
     * before the first load. */
    var profile by mutableStateOf<AuthProfile?>(null)
        private set
    /** This account's granted feature codes. Null when anonymous or before the
     * first load. */
    var features by mutableStateOf<AccountFeatures?>(null)
        private set

    /** True when the backend says this build is too old. */
    var updateRequired by mutableStateOf(false)
        internal set

    /** Role names from [profile], empty while it is not loaded. */
    val roleNames: List<String>
        get() = profile?.roles?.mapNotNull { it.name } ?: emptyList()

    /** Whether [features] grants [code]. While [features] is still null this
     * denies. */
    fun has(code: String): Boolean = features?.has(code) == true

    /** Resolves a media URL only when it is a server-relative path or has the
     * API's own origin; anything else yields null. */
    fun mediaUrl(src: String?): String? {
        val value = src?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val allowed = when {
            // A leading "//" is protocol-relative and could name another host, so only a single
            // leading slash counts as server-relative.
            value.startsWith("/") && !value.startsWith("//") -> true
            value.startsWith("http://") || value.startsWith("https://") ->
                origin(value) == origin(api.baseUrl)
            else -> false
        }
        return if (allowed) url(value) else null
    }

    private fun origin(url: String): String {
        val rest = url.substringAfter("://")
        val host = rest.substringBefore('/').lowercase()
        return "${url.substringBefore("://").lowercase()}://$host"
    }

    /** Resolves a non-blank path against the API; null otherwise. */
    fun url(path: String?): String? =
        path?.takeIf { it.isNotBlank() }?.let { api.resolveUrl(it) }

    var banner by mutableStateOf<InboxNotice?>(null)
        private set
    private var bannerTimer: Job? = null
    val socketEvents: SharedFlow<SocketEvent> get() = socket.events
    private val _backgroundNotices = MutableSharedFlow<InboxNotice>(extraBufferCapacity = 16)
    /** Notices that arrived while the app was not visible, for the platform
     * layer to show. */
    val backgroundNotices: SharedFlow<InboxNotice> = _backgroundNotices.asSharedFlow()

    /** Deep link waiting to be opened; seeded from the dev open URL setting. */
    var pendingLink by mutableStateOf(settings.devOpenUrl?.let { AppLink.fromUrl(it) })
    /** The chat room the user is currently inside, or null. [show] suppresses
     * banners for it; [apply] clears it on account switch and logout. */
    var openChatRoomId: Long? = null
    /** Last view reported through [presence]. Re-sent on visibility changes
     * while logged in; [apply] clears it on account switch and logout. */
    private var presenceView: String? = null
    /** Whether the app is currently visible. */
    private var socketVisible = true
    /** The last state handled by apply(); an unchanged value is a repeated
     * emission and is skipped. */
    private var applied: AuthState? = null

    init {
        // Applied synchronously so login state is set before the constructor returns, not on the
        // first dispatch.
        apply(api.session.state.value)
        scope.launch { api.session.state.collect { apply(it) } }
        scope.launch { api.updateRequired.collect { updateRequired = it } }
        scope.launch {
            socket.events.collect { event ->
                if (event.type == "permission") {
                    // Reload account state rather than trusting the event payload.
                    if (loggedIn) launch { refreshAccount() }
                } else {
                    InboxNotice.from(event)?.let(::show)
                }
            }
        }
    }

    /** Reports the current view to the socket. */
    fun presence(view: String?) {
        presenceView = view
        socket.presence(view, socketVisible)
    }

    /** Tracks visibility. While logged in, each change re-sends presence, and
     * becoming visible restarts the socket. */
    fun setVisible(visible: Boolean) {
        // The flag is recorded even while logged out, so the first presence after login carries
        // the current visibility.
        if (socketVisible == visible) return
        socketVisible = visible
        if (!loggedIn) return
        socket.presence(presenceView, visible)
        if (visible) {
            socket.start()
            // Dial again right away instead of waiting out any backoff.
            socket.reconnectNow()
        }
    }

    /**
     * The banner is cleared before navigation is requested, which also cancels its timer.
     */
    fun openBanner() { val n = banner ?: return; dismissBanner(); n.link?.let { pendingLink = it } }
    fun dismissBanner() { bannerTimer?.cancel(); banner = null }

    /** Opens the screen a notice points at through [pendingLink]. */
    fun openNotice(notice: InboxNotice) {
        notice.link?.let { pendingLink = it }
    }

    /** Surfaces an inbound notice as a banner while logged in. A notice for the
     * chat room already open on screen is skipped; while the app is not visible
     * the notice goes to [backgroundNotices] instead. */
    internal fun show(notice: InboxNotice) {
        if (!loggedIn) return
        (notice.link as? AppLink.ChatRoom)?.roomId?.let { if (it == openChatRoomId && socketVisible) return }
        // tryEmit never suspends. With no collector, or with all 16 buffer slots full, the notice
        // is not delivered.
        if (!socketVisible) { _backgroundNotices.tryEmit(notice); return }
        banner = notice
        // Cancel the previous timer so it can't clear this banner early.
        bannerTimer?.cancel()
        // The banner clears after BANNER_MILLIS unless a newer notice cancels this timer first.
        bannerTimer = scope.launch { delay(BANNER_MILLIS); banner = null }
    }

    /** Reloads [profile] and [features]; failures other than cancellation are
     * ignored. */
    suspend fun refreshAccount() {
        // The two loads are independent. A failed load of the profile does not skip features, and
        // on failure the previous value stays.
        runCatching { api.me() }.onFailure { it.rethrowIfCancelled() }.onSuccess { profile = it }
        runCatching { api.features() }.onFailure { it.rethrowIfCancelled() }.onSuccess { features = it }
    }

    suspend fun login(username: String, password: String) {
        api.login(username, password)
    }

    suspend fun logout() { socket.stop(); runCatching { api.logout() } }

    /** Deactivates the account. Stops the socket first; if the call fails the
     * socket is restarted while still logged in and the failure is rethrown. */
    suspend fun deactivate() {
        // The socket is stopped before the server call and only restarted on failure.
        socket.stop()
        try {
            account.deactivate()
        } catch (e: Throwable) {
            // If the session has already logged out, the socket stays stopped.
            if (loggedIn) socket.start()
            throw e
        }
    }

    /**
     * Cancels every collector started in init, so the model stops reacting to the session and
     * socket afterwards.
     */
    fun close() { socket.stop(); scope.cancel() }

    /** Reflect a session state into app state. Called once at construction with
     * the current state and then on every session emission; a state equal to
     * the last one applied is skipped. */
    internal fun apply(s: AuthState) {
        // Collecting the session StateFlow re-delivers the value already applied in init, and this
        // check skips it.
        if (s == applied) return
        applied = s
        when (s) {
            is AuthState.LoggedIn -> {
                // A different account: drop the previous account's state.
                if (accountId != null && accountId != s.accountId) {
                    profile = null; features = null; presenceView = null; openChatRoomId = null
                    pendingLink = null
                    dismissBanner()
                    socket.stop()
                }
                // start() runs on every LoggedIn state applied, not only on account changes.
                accountId = s.accountId; username = s.username; loggedIn = true; socket.start()
                // Account details load in the background.
                scope.launch { refreshAccount() }
            }
            // Clears the same per-account state as an account switch, plus identity and login
            // flag.
            AuthState.LoggedOut -> {
                dismissBanner()
                openChatRoomId = null
                loggedIn = false; username = null; accountId = null
                profile = null; features = null
                presenceView = null; socket.stop()
            }
        }
    }

    private companion object { const val BANNER_MILLIS = 4_000L }
}
