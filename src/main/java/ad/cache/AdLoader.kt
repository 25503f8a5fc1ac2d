package ad.cache

import android.content.Context
import model.AdUnit
import promise.CacheResult
import util.AdLog
import util.Downloader.Downloadable

/** Loads one ad of an area (the server's spot) and caches its files, on the video ads' request path. */
open class AdLoader(context: Context) : VideoAdRequester(context) {
    fun <V : AdUnit> loadAd(areaId: Int, apiKey: String, userId: String?, logLevel: String?,
                            parser: Downloadable<V>): CacheResult<V> {
        AdLog.debug("Load ad of area $areaId for user $userId (log level $logLevel)")
        // userId and logLevel only go to the log. The request asks for one ad, with the key and
        // the area id as text.
        return requestAd(1, apiKey, areaId.toString(), null, parser)
    }
}
