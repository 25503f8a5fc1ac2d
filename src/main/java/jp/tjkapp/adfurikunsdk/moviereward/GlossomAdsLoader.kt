/*
 * Runs one HTTP request as an AsyncTask on a shared, bounded thread pool. A caller fills mUrl,
 * mHttpMethod, one of the parameter fields and the listener, then starts it with
 * executeOnExecutor. doInBackground calls the prepare hook, builds the query or body, connects
 * only when the device reports a network, writes the body, and hands the open connection to task,
 * which subclasses override to read the reply into the GlossomAdsResponse. onPostExecute, on the
 * main thread, adds timing and speed, calls the listener once and drops the request data. Failures
 * are recorded in the response rather than thrown.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.AsyncTask
import android.os.Build
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

open class GlossomAdsLoader : AsyncTask<String, Void, GlossomAdsResponse>() {

    /**
     * Set when doInBackground starts and read by onPostExecute to compute the elapsed time.
     */
    private var startTime: Long = 0

    var mUrl: String? = null
    var mHttpMethod: HttpMethod? = null
    /**
     * The request data is taken from mParams first, then mParamsString, and then mJsonObject,
     * which is used only as a POST or PUT body.
     */
    var mParams: HashMap<String, String>? = null
    var mParamsString: String? = null
    var mJsonObject: JSONObject? = null
    var mReadTimeout = DEFAULT_READ_TIMEOUT_MSEC
    var mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MSEC
    /**
     * EVENT_BODY_GZIP gzips a POST or PUT body; any other value sends it as plain UTF-8.
     */
    var mBodyCompression = 0

    var mListener: OnLoaderFinishListener? = null

    private var contentLength: Long = 0
    private val zoneId = ""
    private val adId = ""

    enum class HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    interface OnLoaderFinishListener {
        fun finishLoad(result: GlossomAdsResponse?)
    }

    companion object {
        const val DEFAULT_READ_TIMEOUT_MSEC = 60000
        const val DEFAULT_CONNECTION_TIMEOUT_MSEC = 60000
        const val RESPONSE_CODE_UNKNOWN = -1
        /**
         * Reported when the connectivity check fails, in which case no request is made.
         */
        const val RESPONSE_CODE_OFFLINE = 503
        const val EVENT_BODY_UNCOMPRESSED = 0
        const val EVENT_BODY_GZIP = 1

        private val cpuCount = Runtime.getRuntime().availableProcessors()
        /**
         * The pool has a fixed size of one thread more than the number of cores, so 4 cores give 5
         * threads, and up to 1000 further tasks can wait.
         */
        private val corePoolSize = cpuCount + 1
        private val maxPoolSize = corePoolSize
        private var executor: ThreadPoolExecutor? = null

        private val loaderExecutor: ThreadPoolExecutor
            get() {
                if (executor == null) {
                    executor = ThreadPoolExecutor(corePoolSize, maxPoolSize,
                            1, TimeUnit.SECONDS, LinkedBlockingQueue(1000))
                }
                return executor!!
            }

        /**
         * Returns false instead of throwing when the pool rejects the task, such as when the
         * 1000-slot queue is full, or when this loader was already started.
         */
        @JvmStatic
        fun executeOnExecutor(loader: GlossomAdsLoader): Boolean {
            try {
                loader.executeOnExecutor(loaderExecutor)
                return true
            } catch (e: Exception) {
                return false
            }

        }


        /**
         * Joins pairs as key=value with "&". Only the values are URL-encoded in UTF-8, and the
         * order follows HashMap iteration; {q:"a b"} gives "q=a+b". Returns null for a null or
         * empty map.
         */
        fun getParameterString(params: HashMap<String, String>?): String? {
            if (params == null || params.isEmpty()) {
                return null
            }

            val sb = StringBuilder()
            try {
                var firstParam = true

                for (key in params.keys) {
                    val value = params[key]
                    if (firstParam) {
                        firstParam = false
                    } else {
                        sb.append("&")
                    }
                    sb.append(key).append("=")
                            .append(URLEncoder.encode(value, "UTF-8"))
                }
            } catch (e: UnsupportedEncodingException) {
                LogUtil.detail_e("adfurikun", "*****error is " + e.message)
            }

            return sb.toString()
        }
    }

    /**
     * Returns null when the body is blank or compression fails.
     */
    private fun compressGzip(body: String?): ByteArray? {
        try {
            if (body == null || body.isBlank()) {
                return null
            }

            val baos = ByteArrayOutputStream()
            val gzip = GZIPOutputStream(baos)
            gzip.write(body.toByteArray(Charsets.UTF_8))
            gzip.close()
            return baos.toByteArray()
        } catch (e: Exception) {
            return null
        }
    }

    private fun isRunning(): Boolean {
        return AsyncTask.Status.RUNNING == status
    }

    /**
     * Only a task that is already running is cancelled, with its thread interrupted.
     */
    fun cancel() {
        if (isRunning()) {
            cancel(true)
        }
    }

    /**
     * Resets the request fields to their defaults; mBodyCompression keeps its value.
     */
    fun clear() {
        mListener = null
        mUrl = null
        mHttpMethod = null
        mParamsString = null
        mParams = null
        mJsonObject = null
        mReadTimeout = DEFAULT_READ_TIMEOUT_MSEC
        mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MSEC
    }

    /**
     * When cancelled, AsyncTask calls this instead of onPostExecute, so the listener is never
     * called.
     */
    override fun onCancelled() {
        clear()
    }

    fun setOnLoaderFinishListener(listener: OnLoaderFinishListener?) {
        this.mListener = listener
    }

    open fun prepare(result: GlossomAdsResponse) {

    }

    override fun doInBackground(vararg param: String): GlossomAdsResponse {
        startTime = System.currentTimeMillis()

        var result = GlossomAdsResponse()
        prepare(result)

        result.contentSize = contentLength.toInt()
        result.zoneId = zoneId
        result.adId = adId

        // The result stays a failure with an unknown code unless task or the offline branch
        // changes it, including when a cancel check returns early.
        result.isSuccess = false
        result.responseCode = RESPONSE_CODE_UNKNOWN

        var br: BufferedReader? = null
        var connection: HttpURLConnection? = null
        var requestBody: String? = null
        var requestEnc: ByteArray? = null
        var length = 0
        try {
            // A GET puts its parameters into mUrl itself: a base URL with {id:"1"} becomes
            // "base?id=1".
            if (this.mHttpMethod == HttpMethod.GET) {
                if (this.mParams != null && !this.mParams!!.isEmpty()) {
                    this.mUrl = this.mUrl + "?" + getParameterString(this.mParams)
                } else if (mParamsString != null && !mParamsString!!.isBlank()) {
                    this.mUrl = this.mUrl + "?" + mParamsString!!
                }
            }

            result.requestUrl = mUrl
            val realUrl = URL(this.mUrl)
            connection = realUrl.openConnection() as HttpURLConnection
            connection.readTimeout = this.mReadTimeout
            connection.connectTimeout = this.mConnectionTimeout
            connection.doInput = true
            connection.requestMethod = getMethodName()
            connection.instanceFollowRedirects = true

            // The custom socket factory is installed only for https on Android versions before
            // LOLLIPOP_MR1.
            if ("https" == realUrl.protocol && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                val httpsURLConnection = connection as HttpsURLConnection
                httpsURLConnection.sslSocketFactory = GlossomAdsTLSSocketFactory()
            }

            if (this.mHttpMethod == HttpMethod.POST || this.mHttpMethod == HttpMethod.PUT) {
                connection.doOutput = true
                connection.useCaches = false
                connection.setRequestProperty("Content-Type", "application/json")

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    connection.setRequestProperty("Connection", "close")
                }

                if (this.mParams != null && !this.mParams!!.isEmpty()) {
                    requestBody = GlossomAdsUtils.getJsonString(this.mParams!!)
                } else if (mParamsString != null && !mParamsString!!.isBlank()) {
                    requestBody = mParamsString
                } else if (mJsonObject != null) {
                    requestBody = mJsonObject!!.toString()
                }
                // Fixed-length streaming needs the exact byte count. It is the gzip output size,
                // or the UTF-8 byte size, which can exceed the character count: "é" is one
                // character but two bytes. With no body, the length stays 0.
                if (requestBody != null && !requestBody.isBlank()) {
                    if (mBodyCompression == EVENT_BODY_GZIP) {
                        requestEnc = compressGzip(requestBody)
                        connection.setRequestProperty("Content-Encoding", "gzip")
                        length = if (requestEnc == null) 0 else requestEnc.size
                    } else {
                        length = requestBody.toByteArray(Charsets.UTF_8).size
                    }
                }
                connection.setFixedLengthStreamingMode(length)
            }
            if (isCancelled) {
                return result
            }

            // When offline, the request is never sent, and the response gets 503 and a message
            // instead.
            val isConnected = GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)

            if (isConnected) {
                connection.connect()
                if ((this.mHttpMethod == HttpMethod.POST || this.mHttpMethod == HttpMethod.PUT)
                        && requestBody != null && !requestBody.isBlank()) {
                    val os = PrintStream(connection.outputStream)
                    if (mBodyCompression == EVENT_BODY_GZIP) {
                        os.write(requestEnc)
                    } else {
                        os.print(requestBody)
                    }
                    os.flush()
                    os.close()
                }

                if (isCancelled) {
                    return result
                }

                task(connection, result, requestBody)
                // contentLength is -1 when the server sends no length; onPostExecute clamps it to
                // 0.
                result.downloadedSize = connection.contentLength

            } else {
                result.isSuccess = false
                result.responseCode = RESPONSE_CODE_OFFLINE
                result.errorMessage = "network is offline"
            }

        } catch (e: SocketTimeoutException) {
            result.isTimeout = true
            result.errorMessage = "network is timeout"
        } catch (ste: StackOverflowError) {
            result.errorMessage = if (ste.message != null) ste.message!! else ""
        } catch (oome: OutOfMemoryError) {
            result.errorMessage = if (oome.message != null) oome.message!! else ""
        } catch (e: Exception) {
            var responseMsg: String? = GlossomAdsUtils.printStackTrace(e)
            if (connection != null) {
                try {
                    result.downloadedSize = connection.contentLength
                    result.responseCode = connection.responseCode
                    br = BufferedReader(InputStreamReader(connection.errorStream))
                    responseMsg = ""
                    var line: String? = br.readLine()

                    while (line != null) {
                        responseMsg += line
                        line = br.readLine()
                    }
                } catch (err: Exception) {
                    responseMsg = GlossomAdsUtils.printStackTrace(err)
                }

            }
            result.errorMessage = responseMsg

        } finally {
            // Runs on every path, including the early returns after a cancel.
            GlossomAdsUtils.close(br)
            connection?.disconnect()
        }

        return result
    }

    @Throws(IOException::class)
    open fun task(connection: HttpURLConnection, result: GlossomAdsResponse, requestBody: String?) {

    }

    /**
     * elapsedTime is in seconds and speed is in MB/s: 2,000,000 bytes in 0.5 s gives 1/0.5 × 2 =
     * 4.
     */
    override fun onPostExecute(response: GlossomAdsResponse) {

        val endTime = System.currentTimeMillis() // 処理時間計測
        response.elapsedTime = (endTime - startTime) / 1000.0f // 処理時間計測に調整を行う

        if (response.downloadedSize < 0) {
            response.downloadedSize = 0
        }
        if (response.downloadedSize > 0) {
            response.speed = 1f / response.elapsedTime * (response.downloadedSize / 1000f / 1000f)
        }

        // The listener is called at most once and then released. mParams is emptied in place, so a
        // map the caller still holds is emptied too.
        if (mListener != null) {
            mListener!!.finishLoad(response)
        }

        mListener = null
        mJsonObject = null
        if (mParams != null) {
            mParams!!.clear()
        }
        mParams = null
    }

    /**
     * Returns an empty name when no method is set.
     */
    private fun getMethodName(): String {
        var methodName = ""
        if (this.mHttpMethod == null) {
            return methodName
        }

        when (this.mHttpMethod!!) {
            GlossomAdsLoader.HttpMethod.GET -> methodName = "GET"
            GlossomAdsLoader.HttpMethod.POST -> methodName = "POST"
            GlossomAdsLoader.HttpMethod.PUT -> methodName = "PUT"
            GlossomAdsLoader.HttpMethod.DELETE -> methodName = "DELETE"
        }

        return methodName
    }

}
