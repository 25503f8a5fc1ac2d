/*
 * A Mapper step that caches an AdUnit's video: map forwards the unit, the context, a precomputed
 * video URL hash and the cache directory to AdAssetCache.cacheVideo and returns its result.
 */
package ad.cache

import android.content.Context
import model.AdUnit
import java.io.File
import promise.CacheResult
import promise.Mapper

internal class VideoMapper(private val cache: AdAssetCache,
                           private val context: Context,
                           private val videoUrlHash: String,
                           private val cacheDir: File) : Mapper<AdUnit, CacheResult<*>?> {

    override fun map(v: AdUnit): CacheResult<*>? {
        return AdAssetCache.cacheVideo(cache, v, context, videoUrlHash, cacheDir)
    }
}
