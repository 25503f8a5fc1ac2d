/*
 * Bridges a native ad client's callbacks to a deferred, resolving it with a NativeAd built from
 * the returned ad on success or with an AdError on failure.
 */
package ad.cache

import exception.AdError
import model.NativeAd
import net.nend.android.NendAdNative
import net.nend.android.NendAdNativeClient
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import promise.Deferred

class NativeAdLoadCallback internal constructor(private val deferred: Deferred<Any>) : NendAdNativeClient.Callback {
  override fun onFailure(error: NendAdNativeClient.NendError?) {
    // Whatever error the client reports, the deferred gets an AdError with the fixed
    // FAILED_AD_FALLBACK code.
    deferred.resolve(AdError(NendVideoAdClientError.FAILED_AD_FALLBACK))
  }

  override fun onSuccess(native: NendAdNative) {
    deferred.resolve(NativeAd.create(native))
  }
}
