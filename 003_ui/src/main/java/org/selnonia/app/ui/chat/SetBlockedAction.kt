/*
 * Suspending callback that sets the blocked flag to true; it never resets it.
 */
package org.selnonia.app.ui.chat

import androidx.compose.runtime.MutableState

internal class SetBlockedAction(private val blockedState: MutableState<Boolean>) : suspend () -> Unit {
    override suspend fun invoke() {
        blockedState.value = true
    }
}
