/*
 * Turns a JSON response into a NativeAd, first logging the raw JSON object to analytics as a
 * JsonResponseEvent.
 */
package ad.cache

import api.BaseRequester
import model.NativeAd
import org.json.JSONObject
import util.Analytics

class NativeAdJsonParser internal constructor() : BaseRequester.JsonParser<NativeAd>() {
  override fun parse(jsonObject: JSONObject): NativeAd {
    Analytics.log("JsonResponseEvent", jsonObject)
    return NativeAd.create(jsonObject)
  }
}
