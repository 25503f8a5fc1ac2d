/*
 * Base for video ad requesters: it builds a video ad request, fetches the response, and hands the
 * parsed ad to VideoResponseHandler, which loads its assets through the asset cache.
 */
package ad.cache

import android.content.Context
import android.text.TextUtils
import api.BaseRequester
import api.RequestBuilder
import model.AdUnit
import promise.CacheResult
import request.VideoAdRequest
import util.Downloader.Downloadable

/**
 * The context must be non-null here; the !! throws a NullPointerException otherwise.
 */
abstract class VideoAdRequester(context: Context?) : BaseRequester(context!!) {

  fun cacheAd(ad: AdUnit) {
    // Ads without a cache directory path are skipped; otherwise the ad's files are cleaned before
    // that directory is trimmed.
    if (!TextUtils.isEmpty(ad.cacheDirectoryPath)) {
      AdAssetCache.clean(ad)
      assetCache.trimCache(ad.cacheDirectoryPath)
    }
  }

  protected fun <V : AdUnit> requestAd(count: Int, slotId: String?, placementId: String?,
                                       mediationName: String?, downloadable: Downloadable<V>): CacheResult<V> {
    // The context is held weakly, so if it has been collected this throws IllegalStateException
    // before any request is made.
    val context = checkNotNull(contextWeakReference.get()) { "Context is null" }
    return fetchAd(count, slotId, placementId, mediationName, downloadable)
        .then(VideoResponseHandler(this, context))
  }

  /**
   * Count, slot id and mediation name are set on the builder; no placement id is set here.
   */
  override fun createRequestBuilder(count: Int, slotId: String?, mediationName: String?): RequestBuilder.Builder<*> {
    return VideoAdRequest.Builder().apply {
      setCount(count)
      setSlotId(slotId)
      setMediationName(mediationName)
    }
  }
}
