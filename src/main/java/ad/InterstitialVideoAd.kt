package ad

import model.AdUnit
import net.nend.android.NendAdFullBoard
import org.json.JSONObject

/** An interstitial video ad, or the full board ad shown in its place. */
class InterstitialVideoAd private constructor(json: JSONObject, val fullBoardAd: NendAdFullBoard?) : AdUnit(json) {
    companion object {
        @JvmStatic
        fun create(json: JSONObject): InterstitialVideoAd = InterstitialVideoAd(json, null)

        /**
         * A full board ad has no JSON, so its AdUnit fields keep their opt defaults: id 0 and no
         * urls.
         */
        @JvmStatic
        fun create(fullBoardAd: NendAdFullBoard): InterstitialVideoAd = InterstitialVideoAd(JSONObject(), fullBoardAd)
    }
}
