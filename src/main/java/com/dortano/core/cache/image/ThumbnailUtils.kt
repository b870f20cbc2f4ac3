package com.dortano.core.cache.image

import co.touchlab.kermit.Logger

import com.ashampoo.kim.format.jpeg.JpegRewriter
import com.ashampoo.kim.format.tiff.constant.TiffTag
import com.ashampoo.kim.input.JvmInputStreamByteReader
import com.ashampoo.kim.jvm.KimJvm
import com.ashampoo.kim.model.TiffOrientation
import com.ashampoo.kim.output.OutputStreamByteWriter
import com.dortano.core.cache.CacheStore
import com.dortano.core.cache.FileCache
import com.dortano.core.model.FileKey

import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey

import javax.imageio.ImageIO

import kotlin.io.path.listDirectoryEntries
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

suspend fun cropThumbnail(cache: CacheStore, key: FileKey, ratio: Double) = withContext(Dispatchers.IO) {
    // Only works with FileCache; another CacheStore throws ClassCastException.
    val file = (cache as FileCache).fileOf(key)
    val img = ImageIO.read(file)
    val metadata = KimJvm.readMetadata(file)
    val isPortrait = metadata?.findShortValue(TiffTag.TIFF_TAG_ORIENTATION)?.let {
        when (TiffOrientation.of(it.toInt())) {
            TiffOrientation.ROTATE_LEFT,
            TiffOrientation.ROTATE_RIGHT,
            TiffOrientation.MIRROR_HORIZONTAL_AND_ROTATE_RIGHT,
            TiffOrientation.MIRROR_HORIZONTAL_AND_ROTATE_LEFT,
                -> true

            else -> false
        }
    } ?: false

    // These orientations swap width and height on display, so the ratio is inverted against the
    // stored pixels, e.g. 1.5 becomes about 0.667.
    val thumbnailRatio = if (isPortrait) 1 / ratio else ratio
    val newImg = if (img == null) {
        Logger.e("Could not read file: ${file.absolutePath}")
        return@withContext Unit
    } else if (img.width > thumbnailRatio * img.height) {
        val cropWidth = (img.height * thumbnailRatio).toInt()
        val xPos = (img.width - cropWidth) / 2
        img.getSubimage(xPos, 0, cropWidth, img.height)
    } else {
        val cropHeight = (img.width / thumbnailRatio).toInt()
        val yPos = (img.height - cropHeight) / 2
        img.getSubimage(0, yPos, img.width, cropHeight)
    }
    // Overwrites the source in place as JPEG; an image that JPEG can't hold, such as one with alpha,
    // is left as it is.
    if (!ImageIO.write(newImg, "jpg", file)) {
        Logger.e("Could not write JPEG: ${file.absolutePath}")
        return@withContext Unit
    }
    // Without metadata this returns null instead of Unit, and the file stays as ImageIO wrote it.
    val outputSet = metadata?.exif?.createOutputSet() ?: return@withContext null
    // Opening the output stream truncates the file, so its content is read beforehand.
    val bytes = file.readBytes()
    val output = OutputStreamByteWriter(file.outputStream())
    try {
        JpegRewriter.updateExifMetadataLossless(
            JvmInputStreamByteReader(bytes.inputStream(), bytes.size.toLong()),
            output,
            outputSet,
        )
    } finally {
        // Runs even when the metadata write throws.
        output.close()
    }
    Unit
}

/**
 * @param dir The directory to watch.
 * @param glob A glob pattern matching files to watch for.
 * @return Flow that emits the list of files in [dir] matching [glob]. Flow also emits new list of
 * files whenever a file is created, modified, or deleted.
 */
fun watchDirectory(dir: Path, glob: String): Flow<List<Path>> = flow {
    // Each collection registers a watch service of its own, which closes when that collection ends.
    val watchService = dir.fileSystem.newWatchService()
    dir.register(
        watchService,
        arrayOf<WatchEvent.Kind<*>>(
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY,
            StandardWatchEventKinds.OVERFLOW,
            StandardWatchEventKinds.ENTRY_DELETE,
        ),
    )
    val stream = flow {
        while (currentCoroutineContext().isActive) {
            coroutineScope<Unit> {
                // The key is taken in a child coroutine, the events are emitted from this one.
                val keyRef = Ref.ObjectRef<WatchKey?>()
                launch {
                    WatchKeyTaker(keyRef, watchService).run()
                }.join()
                val watchKey = keyRef.element ?: return@coroutineScope
                // Only the arrival of events matters; the map below replaces them with a fresh
                // listing.
                emit(watchKey.pollEvents())
                // Without reset the key is not signalled again and no further changes arrive.
                watchKey.reset()
            }
        }
    }
    emitAll(stream
        .map { dir.listDirectoryEntries(glob) }
        .onStart { emit(dir.listDirectoryEntries(glob)) }
        .onCompletion {
            watchService.close()
        }
        .flowOn(Dispatchers.IO))
}
