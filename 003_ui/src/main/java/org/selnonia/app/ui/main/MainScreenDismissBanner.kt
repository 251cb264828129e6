/*
 * Wraps AppModel.dismissBanner as a no-argument callback object.
 */
package org.selnonia.app.ui.main

import org.selnonia.app.ui.AppModel

internal class MainScreenDismissBanner(
    private val receiver: AppModel,
) : () -> Unit {
    override fun invoke() = receiver.dismissBanner()
}
