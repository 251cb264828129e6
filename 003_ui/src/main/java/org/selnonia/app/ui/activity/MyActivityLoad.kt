package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableState

import org.selnonia.app.shared.activity.MyActivityGuide
import org.selnonia.app.shared.activity.PersonalActivityTopic
import org.selnonia.app.ui.AppModel

/**
 * A thin wrapper that passes all four arguments to load unchanged.
 */
internal suspend fun reloadMyActivity(
    model: AppModel,
    guide: MutableState<MyActivityGuide?>,
    personal: MutableState<PersonalActivityTopic?>,
    error: MutableState<String?>,
) = load(model, guide, personal, error)
