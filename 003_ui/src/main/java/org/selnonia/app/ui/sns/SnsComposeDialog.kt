/*
 * Shows a dialog for writing an SNS post, or a reply when replyTo is set. Each photo is uploaded
 * as soon as it is picked and adds a (media id, bytes) pair to images, while uploading counts
 * uploads in flight. Posting sends the text, the collected media ids and the reply target's id.
 * The post button is disabled while any upload runs, when the text is over caps.maxChars, or when
 * there is neither text nor a photo. On success onPosted runs before onClose; on failure the
 * dialog stays open with the error shown.
 */
package org.selnonia.app.ui.sns

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image as SkiaImage
import org.selnonia.app.shared.model.SnsCapabilities
import org.selnonia.app.shared.sns.SnsApi
import org.selnonia.app.shared.sns.SnsPost
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.FormDialog
import org.selnonia.app.ui.common.rethrowIfCancelled
import org.selnonia.app.ui.common.userMessage
import org.selnonia.app.ui.media.PickedMedia
import org.selnonia.app.ui.media.rememberMediaPicker

/**
 * 글쓰기(또는 [replyTo]에 답글). 사진은 고르는 대로 올려 두고, 올리기를 누르면 글과 함께 낸다.
 */
@Composable
fun SnsComposeDialog(
    model: AppModel,
    caps: SnsCapabilities,
    replyTo: SnsPost?,
    onClose: () -> Unit,
    onPosted: () -> Unit,
) {
    // Uploads and the post request are launched in this composition-bound scope, so they end when
    // the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    // 올린 사진: 미디어 id와 미리보기용 원본.
    val images = remember { mutableStateOf<List<Pair<Long, ByteArray>>>(emptyList()) }
    // A counter rather than a flag, because several uploads can run at once. Each upload adds one
    // when it starts and takes one away when it ends.
    val uploading = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val posting = remember { mutableStateOf(false) }

    // The picker's limit shrinks by the photos already attached. For example, maxMedia 4 with one
    // photo attached lets the picker take up to 3.
    val pick = rememberMediaPicker(
        videos = false,
        max = caps.maxMedia - images.value.size,
        title = "사진 고르기",
    ) { picked ->
        scope.launch { uploadPickedMedia(picked, caps, images, error, uploading, model) }
    }
    // The length comes from SnsApi.length rather than String.length, and both the counter and the
    // limit check use this value.
    val length = SnsApi.length(text.value)
    // Either text or a photo is needed, within maxChars, and no upload may still be running.
    val canPost = uploading.intValue == 0 && length <= caps.maxChars &&
        (text.value.isNotBlank() || images.value.isNotEmpty())

    FormDialog(
        title = if (replyTo != null) "답글 쓰기" else "글쓰기",
        onDismiss = onClose,
        confirmLabel = "올리기",
        confirmEnabled = canPost,
        onConfirm = {
            posting.value = true
            scope.launch {
                // Media ids are sent in list order. replyTo?.id is null for a top-level post.
                runCatching { model.sns.write(text.value, images.value.map { it.first }, replyTo?.id) }
                    .onFailure { rethrowIfCancelled(it) }
                    .onSuccess {
                        onPosted()
                        onClose()
                    }
                    // A failed post keeps the text and photos so it can be sent again.
                    .onFailure { error.value = it.userMessage() }
                // posting is reset after either outcome, which ends the confirming state.
                posting.value = false
            }
        },
        confirming = posting.value,
    ) {
        replyTo?.let {
            Text(
                "${it.shown.author?.name.orEmpty()}님에게 답글",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            placeholder = { Text(if (replyTo != null) "답글을 남겨 보세요" else "무슨 일이 있었나요?") },
            minLines = 4,
            maxLines = 10,
            modifier = Modifier.fillMaxWidth(),
        )
        // The counter turns to the error color once the length passes maxChars.
        Text(
            "$length/${caps.maxChars}",
            style = MaterialTheme.typography.labelSmall,
            color = if (length > caps.maxChars) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (images.value.isNotEmpty() || uploading.intValue > 0) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Thumbnails are keyed by media id. Removing one only drops it from the list, so
                // its id is no longer sent with the post.
                items(images.value, key = { it.first }) { image ->
                    ComposeThumb(image.second) { images.value = images.value - image }
                }
                // A single placeholder tile stands for all running uploads, however many there
                // are.
                if (uploading.intValue > 0) {
                    item {
                        Box(
                            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator(strokeWidth = 2.dp) }
                    }
                }
            }
        }
        // 사진은 media 권한이 있을 때, maxMedia 장까지.
        if (caps.media) {
            // The button is disabled once the attached count reaches maxMedia.
            OutlinedButton(onClick = pick, enabled = images.value.size < caps.maxMedia) {
                Icon(Icons.Filled.PhotoLibrary, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("사진 (${images.value.size}/${caps.maxMedia})")
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun ComposeThumb(bytes: ByteArray, onRemove: () -> Unit) {
    // Skia decodes the bytes once per array. If decoding fails, bitmap is null and the tile shows
    // only its background and the remove button.
    val bitmap = remember(bytes) { runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull() }
    Box(
        modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        bitmap?.let { Image(it, contentDescription = "사진", contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp)) }
        IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd).size(24.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "빼기", modifier = Modifier.size(16.dp))
        }
    }
}

/** 사진 하나를 위치 정보를 지운 뒤 올리고, 받은 미디어 id를 [images]에 더한다. */
internal suspend fun upload(
    error: MutableState<String?>,
    uploading: MutableIntState,
    model: AppModel,
    images: MutableState<List<Pair<Long, ByteArray>>>,
    file: PickedMedia,
) {
    // A non-image is rejected before the counter changes, so no placeholder tile appears for it.
    if (!file.isImage) {
        error.value = "사진만 올릴 수 있어요."
        return
    }
    // The counter goes up before any work and comes back down after both success and failure.
    uploading.intValue++
    runCatching {
        // use closes the location-free file after reading, whether the upload succeeds or throws.
        file.locationFree().use { clean ->
            val bytes = clean.bytes()
            // The name is built from the current epoch milliseconds and the extension, with jpg
            // when the extension is empty. For example, 1234 ms with no extension gives
            // sns-1234.jpg.
            val name = "sns-${Clock.System.now().toEpochMilliseconds()}.${clean.extension.ifEmpty { "jpg" }}"
            // The media id from uploadImage is paired with the uploaded bytes, which are kept for
            // the preview.
            model.sns.uploadImage(bytes, name, clean.mimeType) to bytes
        }
    }.onFailure { rethrowIfCancelled(it) }
        .onSuccess {
            // Pairs are appended in the order uploads finish, which can differ from the order the
            // photos were picked.
            images.value = images.value + it
            // A successful upload clears any earlier error message.
            error.value = null
        }
        .onFailure { error.value = it.userMessage() }
    uploading.intValue--
}
