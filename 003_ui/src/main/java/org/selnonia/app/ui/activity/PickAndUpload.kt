package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.shared.activity.ProofRule
import org.selnonia.app.shared.file.UploadedFile
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.media.PickedMedia

/**
 * Uploads every [PickedMedia] in [picked] one after another, taking only as
 * many as still fit under the limit of 10 uploaded files.
 */
internal suspend fun pickAndUpload(
    picked: List<PickedMedia>,
    uploaded: MutableState<List<UploadedFile>>,
    error: MutableState<String>,
    rule: MutableState<ProofRule>,
    uploading: MutableIntState,
    record: ActivityRecord,
    model: AppModel,
) {
    // Cap the batch to whatever room is left under the limit of 10.
    for (item in picked.take(10 - uploaded.value.size)) {
        // The room left is computed once, before the loop. For example, with 7 already uploaded
        // and 5 picked, only the first 3 picked items are uploaded, in order.
        upload(record, error, rule, uploading, model, uploaded, item)
    }
}
