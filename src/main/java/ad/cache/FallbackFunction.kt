package ad.cache

import ad.InterstitialVideoAd
import net.nend.android.NendAdFullBoard
import promise.BiCombiner
import promise.CacheResult
import promise.Promises

/** Passes a loaded ad through, otherwise loads a full board ad instead. */
internal class FallbackFunction(
    private val owner: FullBoardAdLoader,
    private val loadLimit: Int,
    private val fallbackApiKey: String?,
    private val listener: NendAdFullBoard.FullBoardAdListener?
) : BiCombiner<InterstitialVideoAd?, Throwable?, CacheResult<InterstitialVideoAd>> {
    /**
     * The error is ignored; a null ad means the primary load failed. The fallback key must be
     * non-null here or the `!!` throws; the listener may be null.
     */
    override fun combine(ad: InterstitialVideoAd?, e: Throwable?): CacheResult<InterstitialVideoAd> =
        if (ad != null) Promises.resolved(ad)
        else owner.loadFullBoardAd(owner.context, loadLimit, fallbackApiKey!!, listener)
}
