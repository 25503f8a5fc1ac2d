package jp.tjkapp.adfurikunsdk.moviereward

import java.net.HttpURLConnection

/**
 * The loader the event tracker sends its events with. postParam is the request body (POST) or the
 * query string (GET).
 */
class GlossomAdsDataLoader(
    listener: OnLoaderFinishListener?,
    url: String?,
    method: HttpMethod,
    postParam: String?,
    readTimeout: Int,
    connectionTimeout: Int,
    bodyCompression: Int
) : GlossomAdsLoader() {

    /**
     * For requests that have neither a body nor a query string.
     */
    constructor(
        listener: OnLoaderFinishListener?,
        url: String?,
        method: HttpMethod,
        readTimeout: Int,
        connectionTimeout: Int,
        bodyCompression: Int
    ) : this(listener, url, method, null, readTimeout, connectionTimeout, bodyCompression)

    init {
        // These are GlossomAdsLoader fields, and they are all set before load starts the task.
        mListener = listener
        mUrl = url
        mHttpMethod = method
        mParamsString = postParam
        mReadTimeout = readTimeout
        mConnectionTimeout = connectionTimeout
        mBodyCompression = bodyCompression
    }

    // Returns false when the task could not be started.
    fun load(): Boolean {
        return executeOnExecutor(this)
    }

    // A non-2xx code makes getInputStream throw, and GlossomAdsLoader records the error response.
    override fun task(connection: HttpURLConnection, result: GlossomAdsResponse, requestBody: String?) {
        // The code is read before the body, so it is kept even when reading the body throws.
        result.responseCode = connection.responseCode
        // The body is read and dropped; only the response code is used.
        connection.inputStream.use { it.readBytes() }
        result.isSuccess = result.responseCode in 200..299
    }
}
