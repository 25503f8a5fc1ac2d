package ad.cache

import android.graphics.Bitmap
import model.NativeAd
import promise.CacheResult
import promise.Mapper
import promise.Tuple
import promise.success

/**
 * Keeps the native ad from a loaded tuple as a successful result; a null tuple, as
 * VideoFallbackHandler returns, yields the manager's fallbackAd instead.
 */
internal class VideoFallbackResolver(private val manager: VideoCacheManager) : Mapper<Tuple<NativeAd, Bitmap>?, CacheResult<out NativeAd>> {
  override fun map(x: Tuple<NativeAd, Bitmap>?): CacheResult<out NativeAd> {
    return if (x != null) success(x.value) else manager.fallbackAd
  }
}
