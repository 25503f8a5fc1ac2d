/*
 * Maps a loaded bitmap into a promise result. A non-null bitmap is stored in BitmapCache under the
 * key given at construction and resolved. A null bitmap yields a failed download error.
 */
package ad.cache

import android.graphics.Bitmap
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import exception.AdError
import cache.BitmapCache
import promise.CacheResult
import promise.Mapper
import promise.Promises

/** Stores a downloaded bitmap in the cache; a missing bitmap fails the download. */
internal class BitmapCacheFunction(private val cacheKey: String) :
    Mapper<Bitmap?, CacheResult<out Bitmap>> {
    override fun map(t: Bitmap?): CacheResult<out Bitmap> {
        return if (t != null) {
            // The bitmap is cached before resolving, so code reacting to the resolved result can
            // already read it back by key.
            BitmapCache.putBitmap(cacheKey, t)
            Promises.resolved(t)
        } else {
            Promises.failed<Bitmap>(AdError(NendVideoAdClientError.FAILED_AD_DOWNLOAD))
        }
    }
}
