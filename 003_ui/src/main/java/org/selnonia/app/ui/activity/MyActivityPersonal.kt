package org.selnonia.app.ui.activity

import org.selnonia.app.shared.activity.PersonalActivityTopic
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled

// A failed request yields no personal topic; cancellation still propagates.
internal suspend fun fetchPersonal(model: AppModel): PersonalActivityTopic? {
    // rethrowIfCancelled runs before getOrNull, so cancellation is not turned into a null result.
    return runCatching { model.activity.personal() }
        .onFailure { rethrowIfCancelled(it) }
        .getOrNull()
}
