package org.selnonia.app.shared.socket

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.selnonia.app.shared.TtcApi
import org.selnonia.app.shared.auth.AuthState

/**
 * Realtime socket client.
 *
 *  - reconnects with exponential backoff (1s → 30s),
 *  - sends heartbeat pings and treats a silent link (90s) as dead,
 *  - recovers from an expired token via a token refresh, not a busy retry,
 *  - re-announces presence on every connect,
 *  - lets the caller pause the link: send a presence-hidden message if the
 *    socket is still open, close it, and stop the client loop.
 */
class TtcSocket(
    private val api: TtcApi,
    private val scope: CoroutineScope,
) {
    private val _events = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<SocketEvent> = _events.asSharedFlow()

    private val _state = MutableStateFlow(SocketState.STOPPED)
    val state: StateFlow<SocketState> = _state.asStateFlow()

    /**
     * Conflated, so repeated reconnectNow() calls collapse into one wake; a wake sent while
     * connected cuts the next wait short.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    internal val pending = Channel<String>(Channel.BUFFERED)
    private var view: String? = null
    internal var visible = true
    private var job: Job? = null
    private var connection: DefaultClientWebSocketSession? = null

    fun start() {
        // Calling start() while the loop is running does nothing.
        if (job?.isActive == true) return
        job = scope.launch { loop() }
    }

    fun stop() {
        job?.cancel()
        job = null
        _state.value = SocketState.STOPPED
    }

    /** Force an immediate reconnect. */
    fun reconnectNow() {
        wake.trySend(Unit)
    }

    /** Announce the current view and whether the app is visible. */
    fun presence(view: String?, visible: Boolean = true) {
        this.view = view
        this.visible = visible
        pending.trySend(presenceMessage())
    }

    /**
     * Pause the realtime link when the app goes to the background.
     */
    suspend fun pause(timeoutMillis: Long = PAUSE_TIMEOUT_MS) {
        visible = false
        connection?.let { socket ->
            withTimeoutOrNull(timeoutMillis) {
                runCatching {
                    socket.send(presenceMessage())
                    // Re-checked because presence() may mark the app visible again while the send
                    // is in flight; in that case the socket stays open.
                    if (!visible) socket.close(CloseReason(CloseReason.Codes.GOING_AWAY, "background"))
                }
            }
        }
        // Same re-check: if the app became visible again during the pause, the loop keeps running.
        if (!visible) stop()
    }

    internal fun presenceMessage(): String = buildJsonObject {
        put("type", "presence"); put("visible", visible); put("view", view)
    }.toString()

    // ---- the loop

    private suspend fun loop() {
        var backoff = MIN_BACKOFF_MS
        while (scope.isActive && api.session.state.value !is AuthState.LoggedOut) {
            val token = runCatching { api.session.validAccessToken() }.getOrNull()
            if (token == null) {
                // No usable token — give up when logged out, otherwise wait.
                if (api.session.state.value is AuthState.LoggedOut) break
                waitBeforeRetry(backoff); backoff = minOf(backoff * 2, MAX_BACKOFF_MS); continue
            }

            _state.value = SocketState.CONNECTING
            var needsRefresh = false
            // Connection errors are swallowed here and lead to the backoff wait below.
            runCatching {
                api.http.webSocket(api.socketUrl(token)) {
                    connection = this
                    _state.value = SocketState.CONNECTED
                    // Backoff resets only after a successful connect. Repeated failures wait 1s,
                    // 2s, 4s, 8s, 16s, then 30s each.
                    backoff = MIN_BACKOFF_MS

                    val pinger = launch {
                        while (isActive) { delay(PING_INTERVAL_MS); send("""{"type":"ping"}""") }
                    }
                    // Drop stale pre-connect messages, then announce presence.
                    while (pending.tryReceive().isSuccess) Unit
                    send(presenceMessage())

                    val sender = launch { for (out in pending) send(out) }
                    try {
                        while (isActive) {
                            // If no frame arrives for 90s (three ping intervals), the session ends
                            // and the loop falls through to the backoff wait.
                            val frame = withTimeoutOrNull(SILENCE_LIMIT_MS) { incoming.receive() }
                                ?: break // silent link — reconnect
                            val text = (frame as? Frame.Text)?.readText() ?: continue
                            val event = SocketEvent.parse(text) ?: continue
                            // An expired token skips the backoff: the loop refreshes the token and
                            // reconnects at once.
                            if (event.type == "expired") { needsRefresh = true; break }
                            _events.emit(event)
                        }
                    } finally {
                        // Cleared first so pause() does not send on a finished session.
                        connection = null
                        pinger.cancel()
                        sender.cancel()
                    }
                }
            }

            if (needsRefresh) {
                // A failed refresh is ignored; the next pass asks for a valid token again and
                // backs off if none comes.
                runCatching { api.session.refresh(token) }
                continue // retry immediately with a fresh token
            }
            waitBeforeRetry(backoff)
            backoff = minOf(backoff * 2, MAX_BACKOFF_MS)
        }
        _state.value = SocketState.STOPPED
    }

    private suspend fun waitBeforeRetry(millis: Long) {
        // runCatching above also swallows stop()'s cancellation; end here so STOPPED is not overwritten.
        currentCoroutineContext().ensureActive()
        _state.value = SocketState.WAITING
        withTimeoutOrNull(millis) { wake.receive() } // a reconnectNow() cuts the wait short
    }

    companion object {
        const val MIN_BACKOFF_MS: Long = 1_000
        const val MAX_BACKOFF_MS: Long = 30_000
        const val PING_INTERVAL_MS: Long = 30_000
        const val SILENCE_LIMIT_MS: Long = 90_000
        const val PAUSE_TIMEOUT_MS: Long = 3_000
    }
}
