package ad.cache

import org.json.JSONObject
import ad.InterstitialVideoAd
import network.ApiClient
import util.Analytics

class JsonResponseParser internal constructor() : ApiClient.ResponseParser<InterstitialVideoAd>() {

    /**
     * The raw JSON is logged to analytics before the ad is built from it.
     */
    override fun parse(json: JSONObject?): InterstitialVideoAd {
        Analytics.logEvent("JsonResponseEvent", json)
        return InterstitialVideoAd.create(json)
    }

}
