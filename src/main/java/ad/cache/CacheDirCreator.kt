/*
 * A Callable step that resets the asset cache and the target directory, then returns the ad unit,
 * cast to V, as the step's result.
 */
package ad.cache

import android.content.Context
import model.AdUnit
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable

/** Prepares the cache (clearing or initialising it) and makes sure the given directory exists. */
internal class CacheDirCreator<V>(
    private val cache: AdAssetCache,
    private val context: Context,
    private val directory: File,
    private val value: AdUnit
) : Callable<V> {
    @Throws(IOException::class)
    override fun call(): V {
        // The `!!` throws when the cache has no file. An existing cache file is cleared; otherwise
        // the cache is initialised.
        if (cache.file!!.exists()) {
            cache.clear()
        } else {
            cache.init(context)
        }
        // mkdir creates only the last path segment, so the parent directory must already exist.
        if (!directory.exists() && !directory.mkdir()) {
            throw IOException("Failed to create cache directory.")
        }
        return value as V
    }
}
