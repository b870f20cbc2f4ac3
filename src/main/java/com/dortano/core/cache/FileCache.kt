/*
 * Implements CacheStore on the local file system: each operation resolves its key to a File, under
 * fileDir when permanent and under cacheDir otherwise, then works on that file through java.io,
 * Ktor channels or okio.
 */
package com.dortano.core.cache

import com.dortano.core.model.FileKey

import io.ktor.util.cio.readChannel
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

import java.io.File

import kotlinx.io.files.Path

import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import okio.source

class FileCache(
    private val fileDir: String,
    private val cacheDir: String,
) : CacheStore {

    override suspend fun exists(key: FileKey): Boolean {
        return key.resolve().exists()
    }

    override fun readChannel(key: FileKey): ByteReadChannel {
        return key.resolve().readChannel()
    }

    override fun writeChannel(key: FileKey): ByteWriteChannel {
        val file = key.resolve()
        // Parent directories are created first so a key naming subfolders can be written where
        // they don't exist yet.
        file.parentFile?.mkdirs()
        return file.writeChannel()
    }

    override suspend fun deleteIfExists(key: FileKey) {
        // File.delete returns false when nothing is there; that result is dropped, so a missing
        // file raises nothing.
        key.resolve().delete()
    }

    override suspend fun copyFile(sourceKey: FileKey, targetKey: FileKey) {
        val target = targetKey.resolve()
        sourceKey.resolve().copy(target)
    }

    override suspend fun importFile(path: Path, target: FileKey) {
        File(path.toString()).copy(target.resolve())
    }

    override suspend fun md5(key: FileKey): String {
        // Bytes are hashed on their way into a sink that discards them, so the whole file is never
        // held in memory; hex() yields lowercase text.
        val sink = HashingSink.md5(blackholeSink())
        key.resolve().source().buffer().use {
            it.readAll(sink)
        }
        return sink.hash.hex()
    }

    override fun length(key: FileKey): Long {
        return key.resolve().length()
    }

    fun fileOf(key: FileKey): File {
        return key.resolve()
    }

    private fun FileKey.resolve(): File {
        // The same key name maps to two files: name a.jpg resolves to fileDir/a.jpg when
        // permanent, else cacheDir/a.jpg.
        return if (permanent) {
            File(fileDir, key)
        } else {
            File(cacheDir, key)
        }
    }
}
