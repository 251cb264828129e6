package org.selnonia.app.ui.common

import kotlinx.coroutines.CancellationException
import org.selnonia.app.shared.api.ApiException
import org.selnonia.app.ui.media.MediaRejected

/** 코루틴 취소는 오류로 삼키지 않고 다시 던진다. */
fun rethrowIfCancelled(t: Throwable) {
    if (t is CancellationException) throw t
}

@JvmName("rethrowIfCancelledExt")
fun Throwable.rethrowIfCancelled() = rethrowIfCancelled(this)

/** 화면에 보일 오류 문구: 서버가 준 메시지나 파일을 거절한 이유, 없으면 일반 안내. */
fun userMessage(t: Throwable): String =
    (t as? ApiException)?.message ?: (t as? MediaRejected)?.message ?: ApiException.UNKNOWN

@JvmName("userMessageExt")
fun Throwable.userMessage(): String = userMessage(this)
