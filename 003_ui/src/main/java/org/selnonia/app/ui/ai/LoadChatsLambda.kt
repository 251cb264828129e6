/*
 * Adapts loadChats into a suspend callback that takes a coroutine scope. A caller can then start
 * chat loading with the model and the four shared states bound here.
 */
package org.selnonia.app.ui.ai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.selnonia.app.shared.ai.AiChat
import org.selnonia.app.ui.AppModel

internal class LoadChatsLambda(
    private val model: AppModel,
    private val chats: MutableState<List<AiChat>>,
    private val available: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The scope is not passed on; loadChats receives only the model and the chats,
        // availability, error and loaded states.
        loadChats(model, chats, available, error, loaded)
    }
}
