/*
 * Bridges NendAdFullBoardLoader's callback to a promise. The outcome of the load either resolves
 * or fails the Deferred that loadFullBoardAd handed out.
 */
package ad.cache

import net.nend.android.NendAdFullBoard
import net.nend.android.NendAdFullBoardLoader
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import ad.InterstitialVideoAd
import exception.AdError
import promise.Deferred

class DeferredAdCallback internal constructor(
    private val listener: NendAdFullBoard.FullBoardAdListener?,
    private val deferred: Deferred<InterstitialVideoAd>
) : NendAdFullBoardLoader.Callback {
    override fun onFailure(error: NendAdFullBoardLoader.FullBoardAdError) {
        // The loader's own error is dropped; every failure becomes FAILED_AD_FALLBACK.
        deferred.fail(AdError(NendVideoAdClientError.FAILED_AD_FALLBACK))
    }

    override fun onSuccess(ad: NendAdFullBoard) {
        // The listener, which may be null, is attached before resolving, so it is in place when
        // consumers get the ad.
        ad.setAdListener(listener)
        deferred.resolve(InterstitialVideoAd.create(ad))
    }
}
