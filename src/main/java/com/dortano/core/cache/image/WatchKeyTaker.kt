package com.dortano.core.cache.image

import java.nio.file.WatchKey
import java.nio.file.WatchService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

// Blocks on the watch service off the caller's thread and hands the key back through the shared ref.
internal class WatchKeyTaker(
    private val keyRef: Ref.ObjectRef<WatchKey?>,
    private val watchService: WatchService
) {
    suspend fun run() {
        // Cancellation interrupts the blocking take(), freeing the IO thread and surfacing as
        // CancellationException.
        runInterruptible(Dispatchers.IO) {
            takeWatchKey(keyRef, watchService)
        }
    }

    private fun takeWatchKey(ref: Ref.ObjectRef<WatchKey?>, service: WatchService) {
        // If take() is interrupted, the ref keeps its previous value.
        ref.element = service.take()
    }
}
