package com.dortano.core.model

/**
 * A file in a CacheStore: [key] is its path under the store's directory, [permanent] chooses the
 * permanent directory over the cache directory.
 */
data class FileKey(val key: String, val permanent: Boolean)
