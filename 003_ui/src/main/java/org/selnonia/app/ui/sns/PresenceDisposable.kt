package org.selnonia.app.ui.sns

import androidx.compose.runtime.DisposableEffectResult
import org.selnonia.app.ui.AppModel

/** Clears the model's presence when disposed. */
class PresenceDisposable(private val model: AppModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        model.presence(null)
    }
}
