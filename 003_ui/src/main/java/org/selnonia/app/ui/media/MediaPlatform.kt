package org.selnonia.app.ui.media

import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitType

/** 고를 수 있는 파일 종류. */
internal expect fun pickerType(videos: Boolean): FileKitType

/** 파일 대화상자 설정. */
internal expect fun pickerSettings(title: String): FileKitDialogSettings

/** 촬영 시각(서울, ISO). 읽지 못하면 null. */
expect suspend fun captureTimeOf(file: PlatformFile, video: Boolean): String?

/** 위치 정보를 지운 업로드 원본. 받을 수 없는 파일은 [MediaRejected]. */
internal expect suspend fun locationFree(
    file: PlatformFile,
    extension: String,
    mimeType: String,
    video: Boolean,
): UploadReady
