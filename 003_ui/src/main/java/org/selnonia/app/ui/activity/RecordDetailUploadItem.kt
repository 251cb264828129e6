/*
 * Draws one proof upload in a lazy list as a video or image tile, and resolves the upload's file
 * URL through the model.
 */
package org.selnonia.app.ui.activity

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.selnonia.app.shared.activity.ProofUpload
import org.selnonia.app.ui.AppModel
import org.selnonia.app.ui.common.RemoteImageTile
import org.selnonia.app.ui.common.VideoTile

@Composable
fun LazyItemScope.RecordDetailUploadItem(
    items: List<ProofUpload>,
    model: AppModel,
    index: Int,
) {
    // index must lie within items, or this lookup throws.
    val upload = items[index]
    // Videos get a wider 160 dp tile than the 120 dp image tile, and both are 120 dp tall.
    if (upload.isVideo()) {
        VideoTile(model.url(upload.fileUrl), Modifier.width(160.dp), height = 120.dp)
    } else {
        RemoteImageTile(model.url(upload.fileUrl), Modifier.width(120.dp), height = 120.dp)
    }
}
