package org.selnonia.app.ui.activity

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.time.Clock
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.shared.activity.ProofRule
import org.selnonia.app.shared.file.UploadedFile
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.media.PickedMedia
import org.selnonia.app.ui.media.captureDisplay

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
    for (item in picked.take(MAX_FILES - uploaded.value.size)) {
        // The room left is computed once, before the loop. For example, with 7 already uploaded
        // and 5 picked, only the first 3 picked items are uploaded, in order.
        upload(record, error, rule, uploading, model, uploaded, item)
    }
}

/**
 * Uploads one [item] for [record] the way the proof dialog does: only photos and videos, a capture
 * time outside the record's window is refused, and only the copy without location data is sent.
 * A success appends to [uploaded] and clears [error] to "".
 */
internal suspend fun upload(
    record: ActivityRecord,
    error: MutableState<String>,
    rule: MutableState<ProofRule>,
    uploading: MutableIntState,
    model: AppModel,
    uploaded: MutableState<List<UploadedFile>>,
    item: PickedMedia,
) {
    if (!item.isImage && !item.isVideo) {
        error.value = "사진·영상만 올릴 수 있어요."
        return
    }
    // 인증 시간에 찍지 않은 파일은 올리기 전에 거른다
    val takenAt = item.takenAt()
    if (takenAt != null && rule.value.rejects(record, takenAt)) {
        error.value = "${captureDisplay(takenAt)}에 찍은 ${if (item.isVideo) "영상" else "사진"}이라 이 활동의 인증 시간에 낼 수 없어요. 인증 시간에 찍은 사진·영상을 골라 주세요."
        return
    }
    uploading.intValue++
    runCatching {
        item.locationFree().use { clean ->
            val ext = clean.extension.ifEmpty { if (item.isVideo) "mov" else "jpg" }
            model.activity.uploadProofFile(
                recordId = record.id,
                role = model.profile?.activityRole,
                source = clean.source,
                fileName = "proof-${Clock.System.now().epochSeconds}.$ext",
                mimeType = clean.mimeType,
            )
        }
    }.onSuccess {
        uploaded.value = uploaded.value + it
        error.value = ""
    }.onFailure {
        rethrowIfCancelled(it)
        error.value = it.userMessage()
    }
    uploading.intValue--
}
