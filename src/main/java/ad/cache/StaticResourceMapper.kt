/*
 * A Mapper step for static resources: map passes the AdUnit, with the stored cache, context and
 * directory, to AdAssetCache.cacheStaticResources and returns its possibly null result.
 */
package ad.cache

import android.content.Context
import model.AdUnit
import java.io.File
import promise.CacheResult
import promise.Mapper

internal class StaticResourceMapper(private val cache: AdAssetCache,
                                    private val context: Context,
                                    private val cacheDir: File) : Mapper<AdUnit, CacheResult<*>?> {

    override fun map(v: AdUnit): CacheResult<*>? {
        return AdAssetCache.cacheStaticResources(cache, v, context, cacheDir)
    }
}
