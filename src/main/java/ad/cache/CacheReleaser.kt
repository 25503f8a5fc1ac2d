package ad.cache

import java.io.File

/** Decrements the usage count of a cached path and releases the file once it is no longer used. */
internal class CacheReleaser(
    private val cache: AdAssetCache,
    private val path: String
) : Runnable {

    override fun run() {
        if (cache.useCounts.containsKey(path)) {
            val count = cache.useCounts[path]
            // The file is released only when the count reaches exactly zero and the file can be
            // released.
            if (count != null && count.decrementAndGet() == 0) {
                val fileToRelease = File(path)
                if (fileToRelease.exists() && AdAssetCache.canRelease(fileToRelease)) {
                    AdAssetCache.release(fileToRelease)
                    // The entry is removed only after a release, so a file that cannot yet be
                    // released keeps its zeroed counter.
                    cache.useCounts.remove(path)
                }
            }
        }
    }

}
