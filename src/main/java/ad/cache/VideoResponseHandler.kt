/*
 * Logs the API response time measured from the requester's start time, then hands the parsed ad to
 * the requester's asset cache.
 */
package ad.cache

import android.content.Context
import android.text.TextUtils
import model.AdUnit
import promise.CacheResult
import promise.Mapper
import util.Analytics

internal class VideoResponseHandler(private val requester: VideoAdRequester, private val context: Context) : Mapper<AdUnit?, CacheResult<*>> {
  override fun map(ad: AdUnit?): CacheResult<*> {
    val apiResponseTime = System.currentTimeMillis() - requester.startTime
    Analytics.log("ApiResponseTimeEvent", apiResponseTime)

    // An ad with an empty video URL goes to fetchFromCache, any other ad to fetch; a null ad or a
    // null cache result ends in IllegalStateException.
    val result = if (ad != null) {
      if (TextUtils.isEmpty(ad.videoUrl)) requester.assetCache.fetchFromCache(ad, context) else requester.assetCache.fetch(ad, context)
    } else null
    if (result != null) return result
    throw IllegalStateException("Response data is null")
  }
}
