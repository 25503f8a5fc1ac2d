package api

import ad.cache.AdAssetCache
import android.content.Context
import org.json.JSONObject
import promise.CacheResult
import promise.Promises
import util.Downloader
import java.lang.ref.WeakReference
import java.util.concurrent.Callable

/** Asks the ad server for ads; the server's address is the system property [SERVER_PROPERTY]. */
abstract class BaseRequester(context: Context) {
    /**
     * Weak, so a requester kept alive by a pending request does not keep an Activity alive.
     */
    protected val contextWeakReference = WeakReference(context)

    /** When the last request started (ms). */
    var startTime = 0L
        private set

    val assetCache = AdAssetCache(context)

    /** One ad request to the ad server; the downloadable turns the answer into the result. */
    fun <T> fetchAd(count: Int, slotId: String?, placementId: String?, mediationName: String?,
                    downloadable: Downloader.Downloadable<T>): CacheResult<T> {
        // Set as the request goes out; each later request overwrites it.
        startTime = System.currentTimeMillis()
        val builder = createRequestBuilder(count, slotId, mediationName)
        // A null placementId leaves the spot parameter out.
        builder.param("spot", placementId)
        // The property is read on every request, so changing it affects all later requests.
        val url = builder.build(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)!!)
        return Promises.async(Callable { Downloader.download(url, downloadable) })
    }

    abstract fun createRequestBuilder(count: Int, slotId: String?, mediationName: String?): RequestBuilder.Builder<*>

    /** Reads the server's answer as a JSON object. */
    abstract class JsonParser<T> : Downloader.Downloadable<T> {
        // The bytes must be UTF-8 JSON with an object at the top level. Null data throws.
        override fun makeResponse(data: ByteArray?): T = parse(JSONObject(String(data!!, Charsets.UTF_8)))

        abstract fun parse(jsonObject: JSONObject): T
    }

    companion object {
        const val SERVER_PROPERTY = "ad.server"
        private const val DEFAULT_SERVER = "http://127.0.0.1:8080"
    }
}
