package ad.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import exception.AdError
import model.NativeAd
import net.nend.android.NendAdNativeClient
import net.nend.android.internal.utilities.video.NendVideoAdClientError
import promise.CacheResult
import promise.Mapper
import promise.Promises
import promise.Tuple
import util.Downloader
import java.util.concurrent.Callable

/**
 * Loads native video ads: the ad from the ad server with its video cached and its image in the
 * bitmap cache, or else a plain native ad of the fallback spot.
 */
class VideoCacheManager(context: Context) : VideoAdRequester(context) {
    /**
     * Set by each loadNativeVideoAd call and read by fallbackAd, so the latest call's spot and key
     * are used.
     */
    private var fallbackSpotId = 0
    private var fallbackApiKey: String? = null

    /** A plain native ad of the fallback spot, through the native ad client. */
    val fallbackAd: CacheResult<out NativeAd>
        get() {
            val deferred = Promises.deferred<Any>()
            // If the context has been collected, it is passed on as null.
            NendAdNativeClient(contextWeakReference.get(), fallbackSpotId, fallbackApiKey).loadAd(NativeAdLoadCallback(deferred))
            // A Throwable value fails the result; any other value is taken as the NativeAd.
            return deferred.promise().then(Mapper<Any, CacheResult<NativeAd>> {
                if (it is Throwable) Promises.failed(it) else Promises.resolved(it as NativeAd)
            })
        }

    /**
     * Loads a native video ad; with a fallback spot and key, a failure gives a plain native ad of
     * that spot instead.
     */
    fun loadNativeVideoAd(count: Int, apiKey: String, placementId: String?, mediationName: String?,
                          fallbackSpotId: Int = 0, fallbackApiKey: String? = null): CacheResult<NativeAd> {
        // Fails at once with IllegalStateException when the context has been collected.
        val context = checkNotNull(contextWeakReference.get()) { "Context is null" }
        // These are stored before the chain starts, because the fallback reads them only when a
        // failure arrives.
        this.fallbackSpotId = fallbackSpotId
        this.fallbackApiKey = fallbackApiKey
        // The steps run in order: request, cached video lookup, image fetch. recover handles a
        // failure from any of them.
        val loaded = fetchAd(count, apiKey, placementId, mediationName, NativeAdJsonParser())
            .then<NativeAd>(VideoCacheLookup(this, context))
            .then<Tuple<NativeAd, Bitmap>>(NativeAdCacheFetcher)
            .recover(VideoFallbackHandler)
        // The fallback applies only with a positive spot id and a non-empty key; otherwise the
        // result is unwrapped as it is.
        return if (fallbackSpotId > 0 && !TextUtils.isEmpty(fallbackApiKey)) {
            loaded.then(VideoFallbackResolver(this))
        } else {
            loaded.then(NativeAdUnwrapper)
        }
    }

    class BitmapLoader internal constructor() {
        /** Downloads the ad's image and puts it in cache.BitmapCache. */
        fun load(nativeAd: NativeAd): CacheResult<Bitmap> {
            val url = nativeAd.adImageUrl
            return Promises.async(Callable { Downloader.get(url) }).then(Mapper<ByteArray, CacheResult<out Bitmap>> {
                // decodeByteArray gives null for bytes it cannot decode, and that fails the load
                // as FAILED_AD_DOWNLOAD.
                val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                    ?: return@Mapper Promises.failed(AdError(NendVideoAdClientError.FAILED_AD_DOWNLOAD))
                // Only a decoded bitmap is cached, and it is keyed by the image url.
                Promises.resolved<Bitmap?>(bitmap).then(BitmapCacheFunction(url))
            })
        }
    }

    companion object {
        @JvmField
        val bitmapLoader = BitmapLoader()
    }
}
