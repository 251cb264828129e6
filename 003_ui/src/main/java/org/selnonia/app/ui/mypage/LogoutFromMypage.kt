/*
 * Signs out through the model's logout; any failure propagates to the caller.
 */
package org.selnonia.app.ui.mypage

import org.selnonia.app.ui.AppModel

internal suspend fun logoutFromMypage(model: AppModel) {
    model.logout()
}
