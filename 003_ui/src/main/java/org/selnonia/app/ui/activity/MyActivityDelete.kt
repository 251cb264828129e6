/*
 * Deletes one personal activity item through the model and, only if that succeeds, reloads the
 * guide and personal topic into the given Compose states.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState

import org.selnonia.app.shared.activity.MyActivityGuide
import org.selnonia.app.shared.activity.PersonalActivityItem
import org.selnonia.app.shared.activity.PersonalActivityTopic
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage

internal suspend fun deleteAndReload(
    model: AppModel,
    item: PersonalActivityItem,
    guide: MutableState<MyActivityGuide?>,
    personal: MutableState<PersonalActivityTopic?>,
    error: MutableState<String?>,
) {
    // On failure, the exception goes to rethrowIfCancelled, then its userMessage is stored in
    // error and no reload happens; on success, load fills the three states through setter lambdas.
    runCatching { model.activity.deletePersonal(item.id) }
        .onFailure { rethrowIfCancelled(it); error.value = it.userMessage() }
        .onSuccess { load(model, { guide.value = it }, { personal.value = it }, { error.value = it }) }
}
