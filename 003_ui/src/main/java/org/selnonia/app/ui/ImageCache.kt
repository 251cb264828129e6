package org.selnonia.app.ui

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.disk.DiskCache
import okio.Path.Companion.toPath

/**
 * Factory for the app-wide Coil image loader.
 *
 * When [dir] is non-null, images are cached on disk there, bounded at 256 MiB;
 * otherwise the loader has no disk cache.
 */
object ImageCache {
    /**
     * 256 * 1024 * 1024 = 268,435,456 bytes.
     */
    private const val MAX_BYTES = 256L * 1024 * 1024

    fun loader(context: PlatformContext, dir: String?): ImageLoader =
        ImageLoader
            .Builder(context)
            .diskCache {
                // A null dir makes this lambda return null, so the loader gets no disk cache.
                dir
                    ?.let {
                        DiskCache.Builder()
                            .directory(it.toPath())
                            .maxSizeBytes(MAX_BYTES)
                            .build()
                    }
            }.build()

    /**
     * Clears both the memory and the disk cache of [loader].
     */
    fun clear(loader: ImageLoader) {
        loader.memoryCache?.clear()
        // Null when the loader was built without a directory.
        loader.diskCache?.clear()
    }
}
