package ad.cache

import android.graphics.Bitmap
import model.NativeAd
import promise.Mapper
import promise.Tuple
import util.AdLog

/**
 * Turns any error from loading a native video ad into a null tuple after a warning, which
 * VideoFallbackResolver swaps for a fallback ad.
 */
internal object VideoFallbackHandler : Mapper<Throwable, Tuple<NativeAd, Bitmap>?> {
  override fun map(error: Throwable): Tuple<NativeAd, Bitmap>? {
    AdLog.warn("Failed to load Native Video Ad. Fallback normal Native ad.")
    return null
  }
}
