package ad.cache

import android.content.Context
import adunit.AdUnit
import java.io.File
import reactive.CacheResult
import reactive.Mapper

/**
 * Mapper that caches an AdUnit's video via cacheVideo, using the videoUrlHash fixed at
 * construction.
 */
internal class VideoMapper(private val cache: AdAssetCache,
                           private val context: Context,
                           private val videoUrlHash: String,
                           private val cacheDir: File) : Mapper<AdUnit, CacheResult?> {

    override fun process(v: AdUnit): CacheResult? {
        return AdAssetCache.cacheVideo(cache, v, context, videoUrlHash, cacheDir)
    }
}
