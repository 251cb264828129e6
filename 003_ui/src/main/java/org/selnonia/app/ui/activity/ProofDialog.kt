/*
 * Shows the dialog where a user proves an activity record: it loads examples and a time rule,
 * uploads picked photos and videos one by one with location data removed, and submits the uploaded
 * files with optional text. Picking media starts a coroutine that calls upload for each item. Each
 * successful upload is added to the files list. Submission is allowed only when no upload is in
 * flight. UploadedThumb draws each uploaded file, and its remove button takes that file out of the
 * list. MAX_FILES caps the list in the picker, in the upload guard, in the section header and on
 * the pick button.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlin.time.Clock
import kotlinx.coroutines.launch
import org.selnonia.app.shared.activity.ActivityExample
import org.selnonia.app.shared.activity.ActivityRecord
import org.selnonia.app.shared.activity.ProofRule
import org.selnonia.app.shared.file.UploadedFile
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.FormDialog
import org.selnonia.app.ui.common.FormSection
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.media.PickedMedia
import org.selnonia.app.ui.media.captureDisplay
import org.selnonia.app.ui.media.rememberMediaPicker

/**
 * 활동 인증 대화상자 — 사진·영상을 위치 정보를 뗀 뒤 올리고, 글과 함께 인증을 낸다.
 */
@Composable
internal fun ProofDialog(
    model: AppModel,
    record: ActivityRecord,
    onDismiss: () -> Unit,
) {
    // All dialog state is held in remember, so it survives recomposition but starts empty again
    // each time the dialog enters composition.
    val scope = rememberCoroutineScope()
    var examples by remember { mutableStateOf<List<ActivityExample>>(emptyList()) }
    var rule by remember { mutableStateOf(ProofRule()) }
    var text by remember { mutableStateOf("") }
    var files by remember { mutableStateOf<List<UploadedFile>>(emptyList()) }
    // This is a count rather than a flag because a second picked batch can start while the first
    // is still uploading.
    var uploading by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs once when the dialog appears. Until proofRule returns, the default ProofRule() is the
    // one that screens capture times.
    LaunchedEffect(Unit) {
        examples = model.activity.examples(record.id)
        // 인증 시간대 규정 조회는 보조 정보 — 실패해도 업로드는 막지 않는다
        runCatching { model.activity.proofRule() }
            .onSuccess { rule = it }
            .onFailure { rethrowIfCancelled(it) }
    }

    // Uploads a single item. On success the file is added to files; on failure only error is set,
    // so one bad item does not stop later items in the same batch.
    suspend fun upload(media: PickedMedia) {
        // Anything that is neither an image nor a video is refused before the counter moves, so
        // the spinner never appears for it.
        if (!media.isImage && !media.isVideo) {
            error = "사진·영상만 올릴 수 있어요."
            return
        }
        // 인증 시간에 찍지 않은 파일은 올리기 전에 거른다
        val takenAt = media.takenAt()
        // If the capture time is unknown (null), the time check is skipped and the file is
        // uploaded anyway.
        if (takenAt != null && rule.rejects(record, takenAt)) {
            error = "${captureDisplay(takenAt)}에 찍은 ${if (media.isVideo) "영상" else "사진"}이라 이 활동의 인증 시간에 낼 수 없어요. 인증 시간에 찍은 사진·영상을 골라 주세요."
            return
        }
        // The increment comes before the work starts, so canSubmit becomes false and the spinner
        // cell appears while the upload runs.
        uploading++
        runCatching {
            // The location-free copy is closed by use once the upload call returns or throws. An
            // empty extension falls back to mov for video and jpg otherwise.
            media.locationFree().use { clean ->
                val ext = clean.extension.ifEmpty { if (media.isVideo) "mov" else "jpg" }
                // role may be null when there is no profile.
                model.activity.uploadProofFile(
                    recordId = record.id,
                    role = model.profile?.activityRole,
                    source = clean.source,
                    fileName = "proof-${Clock.System.now().epochSeconds}.$ext",
                    mimeType = clean.mimeType,
                )
            }
        }.onSuccess {
            // Files are appended in the order their uploads finish. A success also clears any
            // earlier error message.
            files = files + it
            error = null
        }.onFailure {
            rethrowIfCancelled(it)
            error = it.userMessage()
        }
        uploading--
    }

    // The picker limit counts only finished files. For example, with 3 files the user may pick 7,
    // and the guard in the callback then rejects any extras that would exceed MAX_FILES because
    // uploads are still running.
    val remaining = MAX_FILES - files.size
    val pick = rememberMediaPicker(
        videos = true,
        max = remaining,
        title = "인증 사진·영상 고르기",
    ) { picked ->
        // 고른 순서대로 하나씩 올린다
        // An upload still running from an earlier batch takes a free slot too.
        scope.launch { picked.forEach { if (files.size + uploading < MAX_FILES) upload(it) } }
    }
    // For example, a text of 5001 characters keeps the button disabled, even if files are present,
    // until the text is shortened.
    val canSubmit = uploading == 0 &&
        (files.isNotEmpty() || text.isNotBlank()) && text.length <= MAX_TEXT

    FormDialog(
        title = "인증하기",
        onDismiss = onDismiss,
        confirmLabel = if (busy) "내는 중…" else "인증 내기",
        confirmEnabled = canSubmit,
        onConfirm = {
            busy = true
            scope.launch {
                runCatching {
                    model.activity.submitProof(
                        recordId = record.id,
                        text = text,
                        uploads = files,
                    )
                }.onSuccess {
                    // On success the dialog closes. On failure it stays open with the entered text
                    // and files intact, so the user can retry.
                    onDismiss()
                }.onFailure {
                    rethrowIfCancelled(it)
                    error = it.userMessage()
                }
                // busy is reset on both outcomes. On failure this re-enables the confirm label.
                busy = false
            }
        },
        confirming = busy,
    ) {
        FormSection {
            Text(record.activityTitle.orEmpty(), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            record.how?.let { Text("인증 방법: $it", style = MaterialTheme.typography.bodySmall) }
            // The count notice appears only when the record needs more than one proof.
            if (record.requiredCount > 1) {
                Text(
                    "오늘은 이 활동을 ${record.requiredCount}번 인증해야 합니다(지금 ${record.proofCount}번).",
                    style = MaterialTheme.typography.bodySmall,
                    color = Warning,
                )
            }
        }

        if (examples.isNotEmpty()) ExampleStrip(model, examples)

        FormSection("사진·영상 (${files.size}/$MAX_FILES)") {
            // The row is shown while an upload is running even if no file has finished yet, so the
            // spinner cell has a place to appear.
            if (files.isNotEmpty() || uploading > 0) {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    itemsIndexed(files) { _, file ->
                        UploadedThumb(model, file) {
                            // Removing a file only edits the list that is passed to submitProof
                            // later.
                            files = files - file
                        }
                    }
                    if (uploading > 0) {
                        // 업로드 중엔 맨 끝에 스피너 자리를 둔다
                        item {
                            Box(
                                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
                                contentAlignment = Alignment.Center,
                            ) { CircularProgressIndicator(strokeWidth = 2.dp) }
                        }
                    }
                }
            }
            // The button is disabled only by finished files. Uploads still in flight are limited
            // by the guard in the picker callback.
            OutlinedButton(onClick = pick, enabled = files.size < MAX_FILES) {
                Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("사진·영상 고르기")
            }
        }

        FormSection("글 (선택)") {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("설명을 붙일 수 있어요") },
                maxLines = 8,
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            // The message states the limit as a fixed number, so it must be changed together with
            // MAX_TEXT.
            if (text.length > MAX_TEXT) {
                Text("5000자까지 쓸 수 있습니다.", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
            }
        }

        ReviewConsentToggle(model, record.id)

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** 올린 인증 파일 미리보기 한 칸 — 영상은 아이콘으로, 사진은 썸네일로. 우상단 버튼은 onRemove 를 부른다. */
@Composable
internal fun UploadedThumb(model: AppModel, file: UploadedFile, onRemove: () -> Unit) {
    // Whether a file is a video is decided only from its lowercased extension. Every other file is
    // drawn as an image loaded through model.url.
    val isVideo = file.extension.lowercase() in PickedMedia.VIDEO
    Box(
        modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isVideo) {
            Icon(Icons.Filled.PlayArrow, contentDescription = "영상", modifier = Modifier.align(Alignment.Center))
        } else {
            AsyncImage(
                model = model.url(file.previewUrl),
                contentDescription = "사진",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The button sits in the top-end corner on top of the image or icon, because it is
        // declared after them in the Box.
        IconButton(
            onClick = onRemove,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(24.dp)
                .background(Color.Black.copy(alpha = 0.6f), CircleShape),
        ) {
            Icon(Icons.Filled.Close, contentDescription = "빼기", tint = Color.White, modifier = Modifier.size(14.dp))
        }
    }
}

internal const val MAX_FILES = 10 // 사진·영상 상한
/**
 * Exceeding this limit only shows a warning and disables submit. The text field itself does not
 * stop the user from typing more.
 */
private const val MAX_TEXT = 5000
