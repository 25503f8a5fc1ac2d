/*
 * A Mapper step that caches an AdUnit's images by handing the unit, the context and the cache
 * directory to AdAssetCache.cacheImages and returning its result.
 */
package ad.cache

import android.content.Context
import model.AdUnit
import java.io.File
import promise.CacheResult
import promise.Mapper

internal class ImageMapper(private val cache: AdAssetCache,
                           private val context: Context,
                           private val cacheDir: File) : Mapper<AdUnit, CacheResult<*>?> {

    override fun map(v: AdUnit): CacheResult<*>? {
        return AdAssetCache.cacheImages(cache, v, context, cacheDir)
    }
}
