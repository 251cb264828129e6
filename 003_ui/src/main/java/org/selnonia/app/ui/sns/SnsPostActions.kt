package org.selnonia.app.ui.sns

import org.selnonia.app.ui.common.SafetyActions

/**
 * reload is a suspend function, so it must be called from a coroutine.
 */
class SnsPostActions(
    val safety: SafetyActions,
    val reload: suspend () -> Unit,
)
