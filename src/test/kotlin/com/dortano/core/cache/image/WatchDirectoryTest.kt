package com.dortano.core.cache.image

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WatchDirectoryTest {
    private val dir = Files.createTempDirectory("watch").apply { resolve("a.jpg").createFile(); resolve("a.txt").createFile() }

    private fun names(listing: List<Path>) = listing.map { it.name }.sorted()

    @Test
    fun watchDirectoryEmitsListingsAndEndsWithItsCollector() = runBlocking {
        val watch = watchDirectory(dir, "*.jpg")
        var expected = listOf("a.jpg")
        // The same flow is collected twice, and each collection watches the directory anew.
        for (added in listOf("c", "e")) {
            // Off Dispatchers.IO, so that flowOn runs the producer apart from this collector; in a
            // scope of its own, so that a producer stuck in take() fails the timeout instead of hanging.
            val listings = CoroutineScope(Dispatchers.Default).async {
                watch.onEach {
                    if (dir.resolve("$added.jpg").notExists()) {
                        dir.resolve("$added.jpg").createFile()
                        dir.resolve("$added.txt").createFile()
                    }
                    // Lets the producer block in take() again before the collector stops.
                    delay(200)
                }.take(2).toList()
            }
            val (first, second) = withTimeout(10_000) { listings.await() }
            assertEquals(expected, names(first))
            expected = expected + "$added.jpg"
            assertEquals(expected, names(second))
        }
    }

    @Test
    fun directoryListingFlowListsAgainOnEachEmission() = runBlocking {
        val listings = mutableListOf<List<Path>>()
        flow {
            emit(listOf(1))
            dir.resolve("d.jpg").createFile()
            emit(emptyList<Int>())
        }.collect(DirectoryListingFlow({ listings += it }, dir, "*.jpg"))
        assertEquals(listOf(listOf("a.jpg"), listOf("a.jpg", "d.jpg")), listings.map(::names))
        assertFailsWith<java.nio.file.NoSuchFileException> {
            flowOf(listOf(1)).collect(DirectoryListingFlow({}, dir.resolve("missing"), "*.jpg"))
        }
        Unit
    }
}
