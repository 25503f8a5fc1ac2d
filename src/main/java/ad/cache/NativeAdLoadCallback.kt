package ad.cache

import exception.AdError
import model.NativeAd
import net.nend.android.NendAdNative
import net.nend.android.NendAdNativeClient
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import promise.Deferred

/**
 * Both outcomes resolve the deferred, so a waiting caller always gets a result, either an ad or an
 * error.
 */
class NativeAdLoadCallback internal constructor(private val owner: Deferred<Any>) : NendAdNativeClient.Callback {
  override fun onFailure(error: NendAdNativeClient.NendError?) {
    // The client's own error detail is dropped and every failure is reported as the fallback
    // error.
    owner.resolve(AdError(NendVideoAdClientError.FAILED_AD_FALLBACK))
  }

  override fun onSuccess(native: NendAdNative) {
    owner.resolve(NativeAd.create(native))
  }
}
