/*
 * A recovery mapper that logs a fallback warning and turns any load error into a null ad.
 */
package ad.cache

import ad.InterstitialVideoAd
import promise.Mapper
import util.AdLog

internal object LogFailureFunction : Mapper<Throwable, InterstitialVideoAd?> {
    override fun map(t: Throwable): InterstitialVideoAd? {
        AdLog.warn("Failed to load Interstitial Ad. Fallback full board ad.")
        return null
    }
}
