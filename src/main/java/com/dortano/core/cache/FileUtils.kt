package com.dortano.core.cache

import java.io.File

/**
 * Copies this file to [target], creating missing parent directories and overwriting an existing target.
 * For a directory only the target directory is created, its contents are not copied.
 */
private fun File.copyOverwriting(target: File, bufferSize: Int): File {
    if (!exists()) {
        throw NoSuchFileException(file = this, reason = "The source file doesn't exist.")
    }
    if (isDirectory) {
        // mkdirs returns false when the target already exists, so copying a directory onto an
        // existing path throws.
        if (!target.mkdirs())
            throw FileSystemException(
                this,
                target,
                "Failed to create target directory."
            )
    } else {
        // A failed mkdirs is ignored here and surfaces when the output stream is opened.
        target.parentFile?.mkdirs()
        this.inputStream().use {
            // Opening the stream truncates an existing target.
            target.outputStream().use { outputStream ->
                it.copyTo(outputStream, bufferSize)
            }
        }
    }
    return target
}

internal fun File.copy(target: File, bufferSize: Int = DEFAULT_BUFFER_SIZE): File {
    return copyOverwriting(target, bufferSize)
}
