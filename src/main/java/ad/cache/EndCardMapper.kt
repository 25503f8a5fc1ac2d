/*
 * A Mapper step that returns whatever AdAssetCache.cacheCompanionAds yields for an AdUnit, using
 * the cache, context and directory fixed at construction.
 */
package ad.cache

import android.content.Context
import model.AdUnit
import java.io.File
import promise.CacheResult
import promise.Mapper

internal class EndCardMapper(private val cache: AdAssetCache,
                             private val context: Context,
                             private val cacheDir: File) : Mapper<AdUnit, CacheResult<*>?> {

    override fun map(v: AdUnit): CacheResult<*>? {
        return AdAssetCache.cacheCompanionAds(cache, v, context, cacheDir)
    }
}
