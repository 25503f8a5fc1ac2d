/*
 * Logs the time the API took since the manager's start time, then loads the ad's video from the
 * asset cache. The cached file is keyed by the hash of the ad's video URL.
 */
package ad.cache

import android.content.Context
import promise.CacheResult
import promise.Mapper
import util.Analytics
import util.hash
import model.AdUnit

internal class VideoCacheLookup(private val manager: VideoCacheManager,
                                private val context: Context) : Mapper<AdUnit, CacheResult<*>> {
  override fun map(v: AdUnit): CacheResult<*> {
    val apiResponseTime = System.currentTimeMillis() - manager.startTime
    Analytics.log("ApiResponseTimeEvent", apiResponseTime)

    // The same hash is passed to load and also names the cached file.
    val videoUrlHash = v.videoUrl.hash()
    return manager.assetCache.load(v, context, videoUrlHash, manager.assetCache.fileFor(videoUrlHash))
  }
}
