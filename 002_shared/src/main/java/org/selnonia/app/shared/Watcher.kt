package org.selnonia.app.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.selnonia.app.shared.auth.AuthSession
import org.selnonia.app.shared.auth.AuthState
import org.selnonia.app.shared.socket.SocketEvent
import org.selnonia.app.shared.socket.TtcSocket

/** Flow 구독 하나를 쥐고 있다가 취소할 수 있게 하는 핸들. */
class Watcher internal constructor(private val scope: CoroutineScope) {

    /**
     * Becomes false after cancel(). It is also false if the scope has no Job.
     */
    val active: Boolean get() = scope.coroutineContext[Job]?.isActive ?: false

    /** 더 이상 필요 없을 때 호출 (예: 화면 파괴 시). */
    fun cancel() {
        scope.cancel()
    }
}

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
