package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState

import org.selnonia.app.shared.activity.MyActivityGuide
import org.selnonia.app.shared.activity.PersonalActivityTopic
import org.selnonia.app.ui.AppModel

/**
 * A thin wrapper that hands load the model and a setter for each of the three states.
 */
internal suspend fun reloadMyActivity(
    model: AppModel,
    guide: MutableState<MyActivityGuide?>,
    personal: MutableState<PersonalActivityTopic?>,
    error: MutableState<String?>,
) = load(model, { guide.value = it }, { personal.value = it }, { error.value = it })
