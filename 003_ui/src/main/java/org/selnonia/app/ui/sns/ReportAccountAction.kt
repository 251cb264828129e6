/*
 * Wraps reporting one profile's account as a suspending function whose reason and detail arrive at
 * call time.
 */
package org.selnonia.app.ui.sns

import org.selnonia.app.shared.safety.ReportReason
import org.selnonia.app.shared.sns.SnsProfile
import org.selnonia.app.ui.AppModel

internal class ReportAccountAction(
    private val model: AppModel,
    private val profile: SnsProfile,
) : suspend (ReportReason, String) -> Unit {
    override suspend fun invoke(
        reason: ReportReason,
        detail: String,
    ) {
        // The report target type is always the literal "ACCOUNT", paired with the profile's
        // account id.
        model.sns.report("ACCOUNT", profile.accountId, reason, detail)
    }
}
