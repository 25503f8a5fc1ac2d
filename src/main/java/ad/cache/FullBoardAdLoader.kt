/*
 * Loads interstitial video ads through AdLoader, parsing responses with JsonResponseParser, and
 * can fall back to a full board ad. loadAdWithFallback starts the primary load. When a fallback is
 * configured, it chains FallbackFunction, which calls loadFullBoardAd with this loader's context
 * if no ad arrives. loadFullBoardAd turns the callback-based full board loader into a promise
 * through DeferredAdCallback.
 */
package ad.cache

import android.content.Context
import android.text.TextUtils
import net.nend.android.NendAdFullBoard
import net.nend.android.NendAdFullBoardLoader
import ad.InterstitialVideoAd
import promise.CacheResult
import promise.Deferred
import promise.Promises
import util.AdLog
import util.Downloader

class FullBoardAdLoader(context: Context) : AdLoader(context) {
    val context: Context = context
    @JvmField
    val jsonParser: Downloader.Downloadable<InterstitialVideoAd> = JsonResponseParser()

    fun loadAdWithFallback(areaId: Int, apiKey: String, userId: String?, logLevel: String?, fallbackAreaId: Int = 0, fallbackApiKey: String? = null, listener: NendAdFullBoard.FullBoardAdListener? = null): CacheResult<InterstitialVideoAd> {
        val promise: CacheResult<InterstitialVideoAd> = loadAd(areaId, apiKey, userId, logLevel, jsonParser)
        // The fallback needs both a positive area id and a non-empty key. For example,
        // fallbackAreaId 0 or a null key skips it, which keeps FallbackFunction's `!!` on the key
        // from throwing.
        return if (fallbackAreaId > 0 && !TextUtils.isEmpty(fallbackApiKey)) {
            promise.recover(LogFailureFunction)
            promise.then(FallbackFunction(this, fallbackAreaId, fallbackApiKey, listener))
        } else {
            AdLog.warn("You can use fallback option at Interstitial Ad. Let's check the wiki.")
            promise
        }
    }

    /**
     * The returned promise settles only when the loader invokes the DeferredAdCallback.
     */
    fun loadFullBoardAd(context: Context?, areaId: Int, apiKey: String, listener: NendAdFullBoard.FullBoardAdListener?): CacheResult<InterstitialVideoAd> {
        val deferred: Deferred<InterstitialVideoAd> = Promises.deferred()
        NendAdFullBoardLoader(context, areaId, apiKey).loadAd(DeferredAdCallback(listener, deferred))
        return deferred.promise()
    }

    fun loadInterstitialAd(zoneId: Int, apiKey: String, userId: String?, logLevel: String?): CacheResult<InterstitialVideoAd> {
        // Relies on the default fallbackAreaId of 0, so no fallback is chained and the warning is
        // always logged.
        return loadAdWithFallback(zoneId, apiKey, userId, logLevel)
    }
}
