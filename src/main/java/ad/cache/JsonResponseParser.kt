/*
 * Parses a JSON ad response into an InterstitialVideoAd. The raw JSON is logged to Analytics
 * first, so it is recorded even if create throws.
 */
package ad.cache

import org.json.JSONObject
import ad.InterstitialVideoAd
import api.BaseRequester
import util.Analytics

class JsonResponseParser internal constructor() : BaseRequester.JsonParser<InterstitialVideoAd>() {

    override fun parse(json: JSONObject): InterstitialVideoAd {
        Analytics.log("JsonResponseEvent", json)
        return InterstitialVideoAd.create(json)
    }

}
