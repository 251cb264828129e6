package org.selnonia.app.ui.board

import org.selnonia.app.ui.AppModel

/** Resolve a media name to its URL through the model. */
class BoardDetailMediaUrl(private val model: AppModel) : (String) -> String? {
    /**
     * Resolves each name through the model held since construction.
     */
    override fun invoke(name: String) = model.mediaUrl(name)
}
