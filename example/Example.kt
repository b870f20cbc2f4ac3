/*
 * Imports a photo into a non-permanent cache key, prints its size and md5, copies it to a
 * permanent key, crops the cached copy, then watches the files directory for a thumbnail copy.
 */
import com.dortano.core.cache.FileCache
import com.dortano.core.cache.image.cropThumbnail
import com.dortano.core.cache.image.watchDirectory
import com.dortano.core.model.FileKey
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.name
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path

// Usage: Example <working directory> <photo.jpg>
fun main(args: Array<String>) = runBlocking {
    val (workDir, jpeg) = args
    val filesDir = File(workDir, "files")
    val cache = FileCache(filesDir.path, File(workDir, "cache").path)

    val cached = FileKey("photo.jpg", permanent = false)
    cache.importFile(Path(jpeg), cached)
    println("imported: ${cache.length(cached)} bytes, md5 ${cache.md5(cached)}")
    cache.copyFile(cached, FileKey("photo.jpg", permanent = true))

    // The crop rewrites the file under the same key, so reading it back shows the new size.
    cropThumbnail(cache, cached, 1.5)
    val cropped = ImageIO.read(cache.fileOf(cached))
    println("cropped: ${cropped.width} x ${cropped.height}")

    var copied = false
    // The copy runs on the first listing, after watching has begun; first ends collection once a
    // listing names thumbnail.jpg.
    val listing = watchDirectory(filesDir.toPath(), "*.jpg")
        .onEach {
            if (!copied) {
                copied = true
                cache.copyFile(cached, FileKey("thumbnail.jpg", permanent = true))
            }
        }
        .first { files -> files.any { it.name == "thumbnail.jpg" } }
    println("files: ${listing.map { it.name }.sorted()}")
}
