package model

import net.nend.android.NendAdNative
import org.json.JSONObject

/** A native ad: a native video ad from the ad server, or a plain one from the native ad client. */
class NativeAd private constructor(json: JSONObject, val nendAdNative: NendAdNative?) : AdUnit(json) {
    /**
     * The native ad client's image url wins. Otherwise it is the JSON's adImageUrl, read with
     * optString so a missing key does not throw.
     */
    val adImageUrl: String = nendAdNative?.adImageUrl ?: json.optString("adImageUrl")

    companion object {
        @JvmStatic
        fun create(json: JSONObject): NativeAd = NativeAd(json, null)

        @JvmStatic
        fun create(nendAdNative: NendAdNative): NativeAd = NativeAd(JSONObject(), nendAdNative)
    }
}
