/*
 * An ad unit for rewarded video, built from its JSON only through create.
 */
package model

import org.json.JSONObject

class RewardedVideoAd private constructor(json: JSONObject) : AdUnit(json) {
    companion object {
        @JvmStatic
        fun create(json: JSONObject): RewardedVideoAd = RewardedVideoAd(json)
    }
}
