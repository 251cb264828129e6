/*
 * Checks post writing two ways: through the dialog opened from the top bar, and through
 * uploadPickedMedia called directly with capabilities cut to two photos. One stub and one member1
 * model are built per test instance, and the @After method stops the stub. The upload test hands
 * uploadPickedMedia three state holders (images, error, uploading), reads them back afterwards,
 * and then writes a post with the uploaded ids to check that the feed shows both photos.
 */
package org.selnonia.app.ui.sns

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.github.vinceglb.filekit.PlatformFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.selnonia.app.stub.startStub
import org.selnonia.app.ui.hasText as shows
import org.selnonia.app.ui.media.PickedMedia
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Job 3: writing a post (SnsComposeDialog), with photos uploaded up to maxMedia. */
class SnsComposeTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val stub = startStub()
    private val model = stub.member("member1")

    @After
    fun stop() = stub.stop()

    @Test
    fun writesFromTheDialogAndTheFeedShowsThePost() {
        rule.showSns(model)
        rule.see("TTC SNS에 오신 걸 환영해요", substring = true, timeoutMillis = FIRST)
        // iconOnly lists refresh before write, so the last match opens the write dialog.
        rule.onAllNodes(iconOnly).onLast().performClick()
        rule.see("사진 (0/4)")
        // With no text typed yet, posting is off.
        rule.onNodeWithText("올리기").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("오늘은 비가 와요")
        rule.onNodeWithText("올리기").assertIsEnabled().performClick()
        // The photo counter disappearing means the dialog has closed, and only after that is the
        // feed checked.
        rule.look { !rule.shows("사진 (0/4)") }
        rule.see("오늘은 비가 와요")
    }

    @Test
    fun uploadsPickedPhotosUpToMaxMediaAndThePostShowsThem() {
        // Each pick is a real 60 by 40 PNG written into the temporary folder, so the upload has
        // actual image bytes.
        fun picked(name: String) = PickedMedia(PlatformFile(tmp.newFile(name).apply { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", this) }))
        // The limit is cut to two so that three picks go over it.
        val caps = runBlocking { model.sns.access() }.copy(maxMedia = 2)
        // Each pair's first value is the id that write takes further down.
        val images = mutableStateOf<List<Pair<Long, ByteArray>>>(emptyList())
        val error = mutableStateOf<String?>(null)
        val uploading = mutableIntStateOf(0)
        val three = listOf(picked("a.png"), picked("b.png"), picked("c.png"))
        // Three picks with two free slots: exactly two go up, no error is set, and the uploading
        // counter returns to zero.
        runBlocking { uploadPickedMedia(three, caps, images, error, uploading, model) }
        assertEquals(2, images.value.size)
        assertNull(error.value)
        assertEquals(0, uploading.intValue)
        // With no slot left nothing more goes up.
        runBlocking { uploadPickedMedia(three, caps, images, error, uploading, model) }
        assertEquals(2, images.value.size)

        // The post is written through the model, and the feed is opened only afterwards.
        runBlocking { model.sns.write("사진 두 장", images.value.map { it.first }) }
        rule.showSns(model)
        rule.see("사진 두 장", timeoutMillis = FIRST)
        // Two photo nodes inside that post's card means both uploads are drawn.
        rule.look { rule.onAllNodes(hasContentDescription("사진") and inRow("사진 두 장")).fetchSemanticsNodes().size == 2 }
    }
}
