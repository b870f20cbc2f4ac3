/*
 * Writes generated images, some tagged with an EXIF orientation by Kim, into the file behind one
 * cache key, runs cropThumbnail with ratio 1.5 and checks the stored size or bytes. Files that are
 * no image, or that JPEG cannot hold, must stay unchanged.
 */
package com.dortano.core.cache.image

import com.ashampoo.kim.Kim
import com.ashampoo.kim.format.tiff.constant.TiffTag
import com.ashampoo.kim.jvm.KimJvm
import com.ashampoo.kim.model.MetadataUpdate
import com.ashampoo.kim.model.TiffOrientation
import com.dortano.core.cache.FileCache
import com.dortano.core.model.FileKey
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class ThumbnailUtilsTest {
    private val root = Files.createTempDirectory("thumb").toFile()
    private val cache = FileCache(File(root, "files").path, File(root, "cache").path)
    private val key = FileKey("img.jpg", permanent = false)
    private val file = cache.fileOf(key).apply { parentFile.mkdirs() }

    private fun encoded(width: Int, height: Int, type: Int = BufferedImage.TYPE_INT_RGB, format: String = "jpg") =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, type), format, it) }.toByteArray()

    /**
     * Reports stored pixel dimensions, which ignore any EXIF orientation.
     */
    private fun size() = ImageIO.read(file).let { "${it.width}x${it.height}" }

    @Test
    fun cropsLandscapeToRatio() = runBlocking {
        file.writeBytes(encoded(400, 200))
        cropThumbnail(cache, key, 1.5)
        // 400x200 is wider than 1.5, so the width is cut to 200 * 1.5 = 300 and the height kept.
        assertEquals("300x200", size())
    }

    @Test
    fun rotatedImageInvertsRatioAndKeepsExif() = runBlocking {
        file.writeBytes(Kim.update(encoded(400, 200), MetadataUpdate.Orientation(TiffOrientation.ROTATE_RIGHT)))
        cropThumbnail(cache, key, 1.5)
        // Rotated right, the stored 400x200 shows as 200x400, so the stored pixels are cut to the
        // inverted ratio: 200 / 1.5 gives 133 wide, shown as 200x133.
        assertEquals("133x200", size())
        val orientation = KimJvm.readMetadata(file)?.findShortValue(TiffTag.TIFF_TAG_ORIENTATION)
        assertEquals(TiffOrientation.ROTATE_RIGHT, TiffOrientation.of(orientation?.toInt()))
    }

    @Test
    fun fileThatIsNoImageIsLeftAlone() = runBlocking {
        file.writeText("no image")
        cropThumbnail(cache, key, 1.5)
        assertEquals("no image", file.readText())
    }

    @Test
    fun imageThatJpegCannotHoldIsLeftAlone() = runBlocking {
        val withExif = Kim.update(encoded(400, 200, BufferedImage.TYPE_INT_ARGB, "png"), MetadataUpdate.Orientation(TiffOrientation.ROTATE_RIGHT))
        file.writeBytes(withExif)
        cropThumbnail(cache, key, 1.5)
        // The PNG carries alpha and an orientation tag; the file must keep every byte, tag
        // included.
        assertContentEquals(withExif, file.readBytes())
    }
}
