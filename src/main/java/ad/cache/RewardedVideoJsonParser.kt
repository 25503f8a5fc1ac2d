/*
 * Builds a RewardedVideoAd from a JSON response, first logging the raw JSON object to analytics as
 * a JsonResponseEvent.
 */
package ad.cache

import api.BaseRequester
import model.RewardedVideoAd
import org.json.JSONObject
import util.Analytics

class RewardedVideoJsonParser internal constructor() : BaseRequester.JsonParser<RewardedVideoAd>() {
  override fun parse(jsonObject: JSONObject): RewardedVideoAd {
    Analytics.log("JsonResponseEvent", jsonObject)
    return RewardedVideoAd.create(jsonObject)
  }
}
