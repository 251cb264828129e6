/*
 * Returns model.activity.guide() directly, so any exception reaches the caller unchanged.
 */
package org.selnonia.app.ui.activity

import org.selnonia.app.shared.activity.MyActivityGuide
import org.selnonia.app.ui.AppModel

internal suspend fun fetchGuide(model: AppModel): MyActivityGuide {
    return model.activity.guide()
}
