/*
 * Tests the proof flow for today's walking record in two ways. The first test goes through the
 * dialog UI. The second calls pickAndUpload directly with media built by TestMedia, then submits
 * the uploads. It downloads them again to check that location data was stripped and that the
 * record moved to SUBMITTED.
 */
package org.selnonia.app.ui.activity

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.GpsDirectory
import io.github.vinceglb.filekit.PlatformFile
import java.io.ByteArrayInputStream
import java.net.URI
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.selnonia.app.shared.file.UploadedFile
import org.selnonia.app.ui.PASSWORD
import org.selnonia.app.ui.media.PickedMedia
import org.selnonia.app.ui.media.TestMedia
import org.selnonia.app.ui.model
import org.selnonia.app.ui.waitForText

class ProofTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * TODAY_WALK gives member1 exactly one record today, so today().single() below never meets
     * zero or several.
     */
    private val stub = seededStub(TODAY_WALK)
    private val model = stub.model().also { runBlocking { it.login("member1", PASSWORD) } }

    @After
    fun stop() = stub.stop()

    @Test
    fun proofDialogShowsTheExamplesAndSubmitsAndTheStatusChanges() {
        rule.setContent { TodayActivity(model, 0) {} }
        rule.waitForText("아침 걷기 30분", timeoutMillis = FIRST_LOAD)
        rule.onNodeWithText("인증하기").performClick()
        rule.waitForText("이렇게 하면 인정돼요")
        rule.waitForText("“만보기 화면을 찍어도 좋아요.” (AI 생성)")
        // The media counter shows 0/10 before anything is picked, and the proof below is sent with
        // text alone.
        rule.waitForText("사진·영상 (0/10)")
        rule.onNode(hasSetTextAction()).performTextInput("공원을 30분 걸었어요.")
        rule.onNodeWithText("인증 내기").performClick()
        // Once submitted, the record reads as awaiting review and offers to add more proof.
        rule.waitForText("검토 대기")
        rule.waitForText("추가 인증")
    }

    /** What the dialog does with picked files: time window checked, location removed, then uploaded. */
    @Test
    fun pickedMediaIsCheckedCleanedAndUploadedWithoutLocation() = runBlocking {
        val record = model.activity.today().single()
        // "Now" in Asia/Seoul, formatted in the EXIF date layout with colons in the date, so the
        // first photo counts as taken at the current moment.
        val now = LocalDateTime.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss"))
        // Each picked file is written to a fresh file under the TemporaryFolder rule, which
        // deletes it after the test.
        fun picked(name: String, bytes: ByteArray) = PickedMedia(PlatformFile(tmp.newFile(name).apply { writeBytes(bytes) }))
        // These mutableStateOf holders play the dialog's state, and pickAndUpload writes its
        // uploads and messages into them.
        val uploaded = mutableStateOf<List<UploadedFile>>(emptyList())
        val error = mutableStateOf("")
        // Each call builds a new rule state from model.activity.proofRule() and a new int state at
        // 0. uploaded and error carry over from one call to the next.
        val upload = suspend { list: List<PickedMedia> ->
            pickAndUpload(list, uploaded, error, mutableStateOf(model.activity.proofRule()), mutableIntStateOf(0), record, model)
        }

        // Three files go in one batch. The photo and the locatedMp4 video are uploaded, while the
        // gpmdMp4 video yields the error about its location, so one failure does not stop the
        // others.
        upload(listOf(picked("walk.jpg", TestMedia.gpsJpeg(now)), picked("walk.mp4", TestMedia.locatedMp4(0)), picked("gps.mp4", TestMedia.gpmdMp4())))
        assertEquals("영상의 위치 정보를 지우지 못했어요. 다시 찍거나 다른 영상을 골라 주세요.", error.value)
        assertEquals(listOf("jpg", "mp4"), uploaded.value.map { it.extension })
        // A photo dated 2025-01-02 09:00 lies outside the window. It is refused with its capture
        // date in the message, and the two earlier uploads remain.
        upload(listOf(picked("old.jpg", TestMedia.gpsJpeg("2025:01:02 09:00:00"))))
        assertEquals("1/2 09:00에 찍은 사진이라 이 활동의 인증 시간에 낼 수 없어요. 인증 시간에 찍은 사진·영상을 골라 주세요.", error.value)
        assertEquals(2, uploaded.value.size)

        // Submitting and then reading the detail back shows that both files reached the server as
        // part of the proof.
        model.activity.submitProof(record.id, "사진과 영상", uploaded.value)
        for (file in model.activity.detail(record.id).proofs.single().uploads.also { assertEquals(2, it.size) }) {
            // file.fileUrl is resolved by model.url into a full address before download; the !!
            // fails the test if it cannot be resolved.
            val bytes = URI(model.url(file.fileUrl)!!).toURL().readBytes()
            // ISO_8859_1 maps each byte to exactly one character, so the raw bytes of any
            // container, photo or video, can be searched for the text 37.5665.
            assertFalse(String(bytes, Charsets.ISO_8859_1).contains("37.5665"))
            // For photos, the EXIF reader must also find no GPS directory at all.
            if (!file.isVideo()) {
                assertTrue(ImageMetadataReader.readMetadata(ByteArrayInputStream(bytes)).getDirectoriesOfType(GpsDirectory::class.java).isEmpty())
            }
        }
        // With proof submitted, today's record reports SUBMITTED.
        assertEquals("SUBMITTED", model.activity.today().single().status)
    }
}
