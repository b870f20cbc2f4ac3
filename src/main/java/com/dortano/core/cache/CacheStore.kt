/*
 * Declares storage operations addressed by FileKey: existence checks, streaming reads and writes,
 * deletion, copying between keys, importing a file from an outside path, and reading an MD5 digest
 * or byte length.
 */
package com.dortano.core.cache

import com.dortano.core.model.FileKey

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

import kotlinx.io.files.Path

interface CacheStore {

    suspend fun exists(key: FileKey): Boolean

    fun readChannel(key: FileKey): ByteReadChannel

    fun writeChannel(key: FileKey): ByteWriteChannel

    suspend fun deleteIfExists(key: FileKey)

    suspend fun copyFile(sourceKey: FileKey, targetKey: FileKey)

    /**
     * Copies the file at the provided path to the internal storage.
     */
    suspend fun importFile(path: Path, target: FileKey)

    suspend fun md5(key: FileKey): String

    fun length(key: FileKey): Long
}
