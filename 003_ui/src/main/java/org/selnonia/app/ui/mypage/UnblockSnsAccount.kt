/*
 * Unblocks an SNS profile's account by its account id; errors propagate uncaught.
 */
package org.selnonia.app.ui.mypage

import org.selnonia.app.shared.sns.SnsProfile
import org.selnonia.app.ui.AppModel

internal suspend fun unblockSnsAccount(model: AppModel, p: SnsProfile) {
    model.sns.unblock(p.accountId)
}
