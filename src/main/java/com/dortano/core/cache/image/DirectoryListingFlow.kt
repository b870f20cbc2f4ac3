package com.dortano.core.cache.image

import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.flow.FlowCollector

class DirectoryListingFlow(
    private val collector: FlowCollector<List<Path>>,
    private val directory: Path,
    private val glob: String
) : FlowCollector<List<*>> {

    // Each upstream emission only triggers a fresh listing of the directory.
    override suspend fun emit(value: List<*>) {
        // The emitted value is ignored, and a missing or non-directory path makes the listing
        // throw.
        collector.emit(directory.listDirectoryEntries(glob))
    }
}
