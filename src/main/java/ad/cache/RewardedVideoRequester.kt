/*
 * Requests rewarded video ads through the shared video request pipeline, with a
 * RewardedVideoJsonParser turning each response into a RewardedVideoAd.
 */
package ad.cache

import android.content.Context
import model.RewardedVideoAd
import promise.CacheResult
import util.Downloader.Downloadable

class RewardedVideoRequester(context: Context?) : VideoAdRequester(context) {
  private val jsonParser: Downloadable<RewardedVideoAd> = RewardedVideoJsonParser()

  fun requestRewardedAd(count: Int, apiKey: String, placementId: String?,
                        mediationName: String?): CacheResult<RewardedVideoAd> {
    // The apiKey goes into requestAd as its slotId.
    return requestAd(count, apiKey, placementId, mediationName, jsonParser)
  }
}
