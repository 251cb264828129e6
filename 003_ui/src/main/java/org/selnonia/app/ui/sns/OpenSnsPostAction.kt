/*
 * Turns a tap on a post into navigation: invoking it builds a post route and hands it to onOpen.
 */
package org.selnonia.app.ui.sns

import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.ui.main.Route

internal class OpenSnsPostAction(
    private val onOpen: (Route) -> Unit,
    private val post: SnsPost,
    private val caps: SnsCapabilities,
) : () -> Unit {
    /**
     * The route carries post.shown.id, not the post itself, plus the captured capabilities.
     */
    override fun invoke() {
        onOpen(Route.SnsPost(post.shown.id, caps))
    }
}
