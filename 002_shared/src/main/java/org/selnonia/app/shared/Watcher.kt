package org.selnonia.app.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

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
