package org.selnonia.app.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import org.selnonia.app.shared.auth.AuthSession
import org.selnonia.app.shared.auth.AuthState
import org.selnonia.app.shared.socket.SocketEvent
import org.selnonia.app.shared.socket.TtcSocket

/** Main 디스패처에서 Flow 를 모으고, 구독을 끊을 Watcher 를 돌려준다. */
fun <T> Flow<T>.watch(onEach: (T) -> Unit): Watcher {
    // SupervisorJob gives the scope a Job for active and cancel(); Main runs onEach on the main
    // thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // If collection ends or fails, the SupervisorJob stays active until cancel().
    scope.launch {
        collect { value -> onEach(value) }
    }
    return Watcher(scope)
}

fun AuthSession.watchState(onChange: (AuthState) -> Unit): Watcher = state.watch(onChange)

fun TtcApi.watchUpdateRequired(onChange: (required: Boolean) -> Unit): Watcher = updateRequired.watch(onChange)

fun TtcSocket.watchEvents(onEvent: (SocketEvent) -> Unit): Watcher = events.watch(onEvent)
