/*
 * Captures the model, a handle and five state holders for a profile screen, so loading can be
 * started later as a suspending no-argument call that forwards them to loadSnsProfile.
 */
package org.selnonia.app.ui.sns

import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.shared.sns.SnsProfile
import org.selnonia.app.ui.AppModel

internal class LoadSnsProfileAction(
    private val model: AppModel,
    private val handle: String,
    private val profileState: MutableState<SnsProfile?>,
    private val missingState: MutableState<Boolean>,
    private val postsState: MutableState<List<SnsPost>>,
    private val cursorState: MutableState<Long?>,
    private val errorState: MutableState<String?>,
) : suspend () -> Unit {
    /**
     * Suspends for as long as loadSnsProfile does.
     */
    override suspend fun invoke() {
        loadSnsProfile(model, handle, profileState, missingState, postsState, cursorState, errorState)
    }
}
