package org.selnonia.app.ui.mypage

import androidx.compose.runtime.MutableState
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

/** Deactivates the account; rethrows cancellation and reports a real failure in [message]. */
internal suspend fun deactivateAccount(
    model: AppModel,
    message: MutableState<String?>,
) {
    // runCatching also traps cancellation, so it is rethrown before reporting; success leaves
    // message unchanged.
    runCatching { model.deactivate() }
        .onFailure { error ->
            rethrowIfCancelled(error)
            message.value = error.userMessage()
        }
}
