/*
 * Wraps muting one profile's account in a suspending no-argument function object that callers can
 * invoke later.
 */
package org.selnonia.app.ui.sns

import org.selnonia.app.shared.sns.SnsProfile
import org.selnonia.app.ui.AppModel

internal class MuteAccountAction(
    private val model: AppModel,
    private val profile: SnsProfile,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.sns.mute(profile.accountId)
    }
}
