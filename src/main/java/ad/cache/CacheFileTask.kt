package ad.cache

import java.io.File
import java.util.concurrent.Callable
import util.AdLog

/**
 * A callable that saves a file to the local disk.
 */
internal class CacheFileTask<V>(private val url: String?, private val file: File) : Callable<Boolean> {
  override fun call(): Boolean {
    try {
      AdAssetCache.copy(url, file)
      AdLog.debug("Cache a file from $url to ${file.absolutePath}")
      return true
    } catch (e: Exception) {
      AdLog.error("Failed to cache file at $url", e.cause)
    }
    return false
  }
}
