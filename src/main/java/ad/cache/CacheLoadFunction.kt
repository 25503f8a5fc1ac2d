/*
 * Adapts AdAssetCache.load to a Mapper, so an AdUnit from an earlier step is loaded with the fixed
 * context, key and file.
 */
package ad.cache

import android.content.Context
import promise.CacheResult
import promise.Mapper
import model.AdUnit
import java.io.File

internal class CacheLoadFunction(
    private val cache: AdAssetCache,
    private val context: Context,
    private val key: String?,
    private val file: File?
) : Mapper<AdUnit, CacheResult<out Any>> {
    override fun map(v: AdUnit): CacheResult<out Any> = cache.load(v, context, key, file)
}
