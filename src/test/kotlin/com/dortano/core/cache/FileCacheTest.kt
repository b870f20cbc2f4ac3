/*
 * Checks FileCache against a fresh temporary root whose files and cache subdirectories back the
 * two kinds of key. Each test writes content through a channel, the put helper or importFile, then
 * asserts existence, contents, length or md5.
 */
package com.dortano.core.cache

import com.dortano.core.model.FileKey
import io.ktor.utils.io.toByteArray
import io.ktor.utils.io.writeFully
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class FileCacheTest {
    private val root = Files.createTempDirectory("cache").toFile()
    private val cache = FileCache(File(root, "files").path, File(root, "cache").path)

    /**
     * Writes straight to the file behind a key, creating the parent directories its path names, so
     * tests can seed content without FileCache's own writers.
     */
    private fun put(key: FileKey, text: String) = cache.fileOf(key).apply { parentFile.mkdirs() }.writeText(text)

    @Test
    fun writeChannelThenReadBack() = runBlocking {
        val key = FileKey("a/b.txt", permanent = true)
        cache.writeChannel(key).apply { writeFully("hello".toByteArray()); flushAndClose() }
        // The channel's writer finishes the file on its own coroutine, after flushAndClose.
        withTimeout(5000) { while (cache.length(key) < 5) delay(10) }
        assertTrue(cache.exists(key))
        assertEquals("hello", String(cache.readChannel(key).toByteArray()))
        // The same path under the other directory is a separate file.
        assertFalse(cache.exists(key.copy(permanent = false)))
    }

    @Test
    fun deleteIfExists() = runBlocking {
        val key = FileKey("x.txt", permanent = false)
        put(key, "x")
        cache.deleteIfExists(key)
        assertFalse(cache.exists(key))
        // Deleting a key that is already gone must not throw.
        cache.deleteIfExists(key)
    }

    @Test
    fun copyFile() = runBlocking {
        val source = FileKey("s.txt", permanent = false)
        val target = FileKey("deep/dir/t.txt", permanent = true)
        put(source, "new")
        cache.copyFile(source, target)
        assertEquals("new", cache.fileOf(target).readText())
        // The target now holds 14 characters; copying the 3-character source must replace it
        // whole, not leave "new and longer".
        put(target, "old and longer")
        cache.copyFile(source, target)
        assertEquals("new", cache.fileOf(target).readText())
        assertFailsWith<NoSuchFileException> { cache.copyFile(FileKey("missing", false), target) }
        // assertFailsWith returns the exception, so Unit keeps the runBlocking body, and thus the
        // test, returning Unit.
        Unit
    }

    @Test
    fun importFileAndMd5() = runBlocking {
        val outside = File(root, "outside.txt").apply { writeText("hello") }
        val key = FileKey("in/imported.txt", permanent = true)
        cache.importFile(kotlinx.io.files.Path(outside.path), key)
        assertEquals(5, cache.length(key))
        assertEquals("5d41402abc4b2a76b9719d911017c592", cache.md5(key))
    }
}
