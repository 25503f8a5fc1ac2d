/*
 * Wraps the native ad in a successful result and zips it with the bitmap that VideoCacheManager's
 * bitmapLoader loads for it, giving both as a tuple.
 */
package ad.cache

import android.graphics.Bitmap
import model.NativeAd
import promise.CacheResult
import promise.Mapper
import promise.Tuple
import promise.success
import promise.zip

internal object NativeAdCacheFetcher : Mapper<NativeAd, CacheResult<out Tuple<NativeAd, Bitmap>>> {
  override fun map(nativeAd: NativeAd): CacheResult<out Tuple<NativeAd, Bitmap>> {
    return success(nativeAd).zip(VideoCacheManager.bitmapLoader.load(nativeAd))
  }
}
