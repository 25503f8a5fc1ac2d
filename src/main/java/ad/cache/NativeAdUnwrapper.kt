/*
 * Reduces a tuple of native ad and bitmap to a successful result holding just the ad; a null tuple
 * gives a successful null.
 */
package ad.cache

import android.graphics.Bitmap
import model.NativeAd
import promise.CacheResult
import promise.Mapper
import promise.Tuple
import promise.success

internal object NativeAdUnwrapper : Mapper<Tuple<NativeAd, Bitmap>?, CacheResult<out NativeAd>> {
  override fun map(x: Tuple<NativeAd, Bitmap>?): CacheResult<out NativeAd> {
    return success(x?.value)
  }
}
