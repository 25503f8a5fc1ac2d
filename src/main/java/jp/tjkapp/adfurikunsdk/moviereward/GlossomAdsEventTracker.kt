/*
 * Sends event HTTP requests one at a time from a file-backed queue, running its work on one
 * background handler thread. sendEvent fills the URL placeholders, then either sends right away or
 * adds a JSON record to the queue. sendNextEvent or sendEventTask peeks at the head, and
 * sendCurrentEvent sends it through GlossomAdsDataLoader. The shared finish listener then either
 * removes the head and posts the next send, or retries it. A failed event with a positive
 * retry_interval is moved to a second queue and comes back once its next_retry_time passes; any
 * other failed event stays at the head and is retried with a growing delay, its attempt count kept
 * in shared preferences. initialize must run first, because it creates both queues and the
 * replace-param map.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object GlossomAdsEventTracker {
    /**
     * IDLE means nothing is in flight. RUNNING means a request or a retry wait for currentEvent is
     * pending, and it blocks sendNextEvent. PAUSE is set by onPause, and it stops
     * finishCurrentEvent from posting the next send.
     */
    private enum class TrackerStat {
        IDLE, RUNNING, PAUSE
    }

    /**
     * onStartEvent is called before a request and onFinishEvent after it, with the outcome.
     * onRetryEvent is called before each delayed retry, with the response code and timeout flag
     * stored by the failed attempt.
     */
    interface GlossomAdsEventListener {
        fun onStartEvent(url: String?, uniqueId: String?)
        fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?)
        fun onRetryEvent(
            url: String?,
            count: Int,
            code: Int,
            isTimeout: Boolean,
            uniqueId: String?
        )
    }

    const val SEND_TYPE_GET: String = "GET"
    const val SEND_TYPE_POST: String = "POST"

    /**
     * Used when a stored record has a blank sendType; only initialize(String) can change it, and
     * only to GET or POST.
     */
    private var defaultSendType: String = SEND_TYPE_GET

    /**
     * Retry limit and base wait in seconds for the delayed-retry path in scheduleRetry; the
     * setters below apply no bounds.
     */
    private var maxRetryCount = 5
    private var retrySleepTime = 30
    /**
     * Start time in milliseconds of the last queued request; sendEventTask and sendNextEvent use
     * it to hold back a repeat of the same event for 3 seconds, and clear resets it to 0.
     */
    private var lastStartTime: Long = 0

    /**
     * Stays null until initialize.
     */
    private var status: TrackerStat? = null
    /**
     * Created lazily by getHandler; every Runnable in this object is posted to it, so they run one
     * after another on its thread.
     */
    private var handler: Handler? = null
    private var listener: GlossomAdsEventListener? = null
    /**
     * Keys are literal substrings of the base URL, each replaced with its encoded value; the map
     * is null until initialize, so the setters below do nothing before then.
     */
    private var replaceParams: HashMap<String, String>? = null
    /**
     * Reference point for the "runtime" statistic in addStatistics.
     */
    private val initTime: Long = System.currentTimeMillis()
    private var startRequestTime: Long = 0
    /**
     * Statistics reported in every event body by addStatistics; the last_* ids, types and error
     * reason are cleared once reported, so each reaches only the next event sent.
     */
    private var incrementCount = 0
    private var failedEventCount = 0
    private var lastLatency = 0f
    private var lastEventId = ""
    private var lastEventType = ""
    private var lastFailedEventId = ""
    private var lastFailedEventType = ""
    private var mLastErrorReason = ""

    /**
     * The head of queue is the event being sent; currentEvent caches it until removeCurrentEvent
     * drops it from the queue.
     */
    private var queue: GlossomAdsFileBasedQueue? = null
    private var currentEvent: JSONObject? = null
    /**
     * Holds failed events until their next_retry_time; currentRetryEvent caches the head while
     * retryEventTask works on it.
     */
    private var retryQueue: GlossomAdsFileBasedQueue? = null
    private var currentRetryEvent: JSONObject? = null

    /**
     * Built once by getLoaderFinishListener and shared by all queued requests.
     */
    private var loaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null

    /**
     * Values other than GET or POST are ignored, and the tracker is still initialized with the
     * current default.
     */
    fun initialize(defaultSendType: String) {
        if (!defaultSendType.isNullOrBlank() && (defaultSendType == SEND_TYPE_GET || defaultSendType == SEND_TYPE_POST)) {
            this.defaultSendType = defaultSendType
        }
        this.initialize()
    }

    /**
     * Resets status to IDLE and replaces replaceParams with an empty map, so params set before a
     * second call are lost. Each queue is opened only once.
     */
    fun initialize() {
        status = TrackerStat.IDLE
        replaceParams = HashMap<String, String>()

        if (this.queue == null) this.queue = GlossomAdsFileBasedQueue.getInstance("event", AdfurikunSdk.appContext)
        if (this.retryQueue == null) this.retryQueue = GlossomAdsFileBasedQueue.getInstance("retry_event", AdfurikunSdk.appContext)

        // A retry count above zero in preferences means a delayed retry was pending, so the queue
        // head is restored as currentEvent for onResume to retry.
        if (this.isRetryEnabled()) this.currentEvent = this.peekCurrentEvent()
    }

    /**
     * Caller params are applied first, then the fixed placeholders, so a caller key equal to a
     * fixed placeholder takes precedence. __SDK_TIME__ is whole seconds: 12345678 ms gives
     * "12345". Every value is URL-encoded.
     */
    private fun buildUrl(baseUrl: String?): String {
        var url = applyReplaceParams(baseUrl, replaceParams)
        val time = (System.currentTimeMillis() / 1000L).toString()
        url = url.replace("__SDK_TIME__", GlossomAdsUtils.encode(time))
        url = url.replace(
            "__USER_AGENT__", GlossomAdsUtils.encode(
                GlossomAdsDevice.getUserAgent(
                    AdfurikunSdk.appContext, false
                )
            )
        )
        url = url.replace(
            "__OS_VERSION__",
            GlossomAdsUtils.encode(GlossomAdsDevice.getOsVersion())
        )
        url = url.replace("__OS__", GlossomAdsUtils.encode(GlossomAdsDevice.getOsName()))
        url = url.replace(
            "__MODEL__",
            GlossomAdsUtils.encode(GlossomAdsDevice.getModelName())
        )
        url = url.replace(
            "__HARDWARE_VERSION__",
            GlossomAdsUtils.encode(1.toString())
        )
        url = url.replace(
            "__MAKER__",
            GlossomAdsUtils.encode(GlossomAdsDevice.getMakerName())
        )
        // Without an app context, the placeholders below stay in the URL as literal text.
        if (AdfurikunSdk.appContext != null) {
            url = url.replace(
                "__LANGUAGE__", GlossomAdsUtils.encode(
                    GlossomAdsDevice.getLocalLanguage(
                        AdfurikunSdk.appContext
                    )
                )
            )
            url = url.replace(
                "__DEVICE_TYPE__", GlossomAdsUtils.encode(
                    GlossomAdsDevice.getDeviceType(
                        AdfurikunSdk.appContext
                    ).toString()
                )
            )
            url = url.replace(
                "__COUNTRY__",
                GlossomAdsUtils.encode(GlossomAdsDevice.getCountryName(AdfurikunSdk.appContext))
            )
            url = url.replace(
                "__CONNECTION_TYPE__",
                GlossomAdsUtils.encode(
                    GlossomAdsDevice.getConnectionType(AdfurikunSdk.appContext).toString()
                )
            )
            url = url.replace(
                "__CARRIER_NAME__",
                GlossomAdsUtils.encode(GlossomAdsDevice.getCarrierName(AdfurikunSdk.appContext))
            )
            url = url.replace(
                "__APP_VERSION__",
                GlossomAdsUtils.encode(GlossomAdsDevice.getAppVersionName(AdfurikunSdk.appContext))
            )
            url = url.replace(
                "__APP_BUNDLE__",
                GlossomAdsUtils.encode(GlossomAdsDevice.getAppName(AdfurikunSdk.appContext))
            )
            url = url.replace(
                "__IFA__",
                GlossomAdsUtils.encode(
                    GlossomAdsDevice.getPreferencesAdvertisingId(
                        AdfurikunSdk.appContext
                    )
                )
            )
        }
        return url
    }

    /**
     * A null or blank URL gives "". Keys are applied in HashMap order, which is unspecified, so
     * keys that overlap may be replaced in any order.
     */
    private fun applyReplaceParams(url: String?, params: HashMap<String, String>?): String {
        var tmp = url
        if (url.isNullOrBlank()) {
            tmp = ""
        } else {
            if (params != null) {
                for ((key, value) in params) {
                    tmp = tmp!!.replace(key, GlossomAdsUtils.encode(value))
                }
            }
        }
        return tmp ?: ""
    }

    /**
     * Changes only a body whose JSON has an "event" object, adding "status" and "statistics" under
     * it. A positive failed_time on currentEvent selects the failure time, the resend interval in
     * seconds and the stored reason; for example, failed_time 1000 sent at 1090 s gives
     * resend_interval 90. Otherwise the body gets the retry count from preferences and the
     * in-memory last reason. An unparsable body is returned as it was.
     */
    private fun addStatistics(params: String?): String? {
        var tmp: String? = params
        try {
            if (!params.isNullOrBlank()) {
                val json = JSONObject(params)
                val event = json.optJSONObject("event")
                if (event != null) {
                    val status = JSONObject()
                    val failedTime = this.failedTime
                    if (failedTime > 0) {
                        status.put("failed_time", failedTime)
                        status.put(
                            "resend_interval",
                            (System.currentTimeMillis() / 1000L - failedTime)
                        )
                        status.put("last_error_reason", this.lastErrorReason)
                    } else {
                        val retryCount = getRetryCount()
                        status.put("retry_count", retryCount)
                        status.put("last_error_reason", mLastErrorReason)
                    }

                    event.put("status", status)

                    val statistics = JSONObject()
                    // Whole seconds since the object was created, truncated: 12500 ms gives 12.5,
                    // then 12.
                    statistics.put(
                        "runtime",
                        ((System.currentTimeMillis() - this.initTime) / 1000f).toInt()
                    )
                    statistics.put("increment_count", this.incrementCount)
                    statistics.put("failed_event_count", this.failedEventCount)
                    statistics.put("last_failed_event_id", this.lastFailedEventId)
                    statistics.put("last_failed_event_type", this.lastFailedEventType)
                    statistics.put("last_latency", this.lastLatency)
                    statistics.put("last_event_id", this.lastEventId)
                    statistics.put("last_event_type", this.lastEventType)

                    event.put("statistics", statistics)

                    // Cleared only when statistics were actually added, so a body without an event
                    // object leaves them for the next one.
                    this.lastFailedEventId = ""
                    this.lastFailedEventType = ""
                    this.lastEventId = ""
                    this.lastEventType = ""
                    this.mLastErrorReason = ""

                    tmp = json.toString()
                }
            }
        } catch (ignored: JSONException) {
        }
        return tmp
    }

    /**
     * Called when the queue is empty. Zeroing lastStartTime means the next event is never held
     * back by the 3-second repeat check.
     */
    fun clear() {
        lastStartTime = 0
        status = TrackerStat.IDLE
    }

    /**
     * Cancels a pending send, a delayed retry and the retry-queue timer, but not a request in
     * flight. When that request finishes, finishCurrentEvent stops at the PAUSE check.
     */
    fun onPause() {
        if (getHandler() != null) {
            getHandler()!!.removeCallbacks(sendEventTask)
            getHandler()!!.removeCallbacks(retryTask)
            getHandler()!!.removeCallbacks(retryEventTask)
        }
        status = TrackerStat.PAUSE
    }

    /**
     * With a retry pending, scheduleRetry runs again and counts as one more attempt; if offline,
     * it returns early and status stays PAUSE. Otherwise the next send is posted. Either way, the
     * retry-queue timer is restarted.
     */
    fun onResume() {
        if (isRetryEnabled()) {
            scheduleRetry()
        } else {
            status = TrackerStat.IDLE
            if (getHandler() != null) {
                getHandler()!!.post(sendEventTask)
            }
        }

        resendRetryEvents()
    }

    /**
     * Returns the cached currentEvent if set, or else the queue head without removing it; null
     * when the queue is missing or empty.
     */
    @Synchronized
    private fun peekCurrentEvent(): JSONObject? {
        var event: JSONObject? = null
        if (currentEvent == null && queue != null) {
            if (queue!!.size > 0) event = queue!!.peek()
        } else {
            event = currentEvent
        }
        return event
    }

    /**
     * False when either event is null. It compares the previous record with the current one by
     * URL, and for non-GET records by URL and body.
     */
    private fun isSameEvent(previous: JSONObject?): Boolean {
        var same = false
        if (previous != null && currentEvent != null) {
            val sendType = eventSendType
            val urlCondition = previous.optString("url", "") == eventUrl
            if (!sendType.isNullOrBlank() && SEND_TYPE_GET != sendType) {
                same = (urlCondition
                        && previous.optString("pramString", "") == eventParams)
            } else {
                same = urlCondition
            }
        }
        return same
    }

    private fun isPausedOrOffline(): Boolean {
        return (status == TrackerStat.PAUSE || !GlossomAdsUtils.isConnected(AdfurikunSdk.appContext))
    }

    /**
     * Drops the head and resets the retry count, response code and timeout flag, so the next event
     * starts with no retry state. While paused it stops there; otherwise it posts sendEventTask
     * for the next head.
     */
    internal fun finishCurrentEvent() {
        removeCurrentEvent()

        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.appContext, SHARED_PREFERENCES_FILE_NAME, SHARED_PREFERENCES_EVENT_RETRY_KEY, 0)
        GlossomAdsPreferencesUtil.setInt(
            AdfurikunSdk.appContext,
            SHARED_PREFERENCES_FILE_NAME,
            SHARED_PREFERENCES_RESPONSE_CODE_KEY,
            -1
        )
        GlossomAdsPreferencesUtil.setBoolean(
            AdfurikunSdk.appContext,
            SHARED_PREFERENCES_FILE_NAME,
            SHARED_PREFERENCES_IS_TIMEOUT_KEY,
            false
        )
        if (status == TrackerStat.PAUSE) return
        status = TrackerStat.IDLE
        if (getHandler() != null) {
            getHandler()!!.post(sendEventTask)
        }
    }

    private fun getRetryCount(): Int {
        return GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.appContext, SHARED_PREFERENCES_FILE_NAME, SHARED_PREFERENCES_EVENT_RETRY_KEY, 0)
    }

    /**
     * The count lives in preferences, so isRetryEnabled and initialize see it across instances of
     * the process.
     */
    private fun incrementRetryCount() {
        val incrementCount = getRetryCount() + 1
        GlossomAdsPreferencesUtil.setInt(
            AdfurikunSdk.appContext,
            SHARED_PREFERENCES_FILE_NAME,
            SHARED_PREFERENCES_EVENT_RETRY_KEY,
            incrementCount
        )
    }

    /**
     * True only between a failure on the delayed-retry path and the finishCurrentEvent that ends
     * that event.
     */
    private fun isRetryEnabled(): Boolean {
        return getRetryCount() > 0
    }

    /**
     * Clearing the cache makes the next peekCurrentEvent read the new queue head.
     */
    private fun removeCurrentEvent() {
        if (currentEvent != null && queue != null) {
            queue!!.remove(currentEvent!!)
        }
        currentEvent = null
    }

    /**
     * Reads the count, then increments it. With the defaults (30 s, limit 5), counts 0, 1, 2, 3
     * and 4 wait 0, 30, 120, 270 and 480 seconds. At count 5 the event is counted as failed,
     * reported as unsuccessful and dropped.
     */
    internal fun scheduleRetry() {
        // Offline, nothing is incremented or scheduled and status is left as it was; onResume
        // calls this again.
        if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) return
        status = TrackerStat.RUNNING
        val retryCount = this.getRetryCount()
        this.incrementRetryCount()
        if (retryCount == maxRetryCount) {
            val url = this.eventUrl
            if (!url.isNullOrBlank()) {
                failedEventCount += 1
            }
        }
        // retryTask calls retryEvent, which resends currentEvent without going through the queue.
        if (retryCount < maxRetryCount) {
            if (!GlossomAdsUtils.isConnected(AdfurikunSdk.appContext)) return
            // the wait grows with the square of the retry count
            val sleepMsec: Int = retryCount * retryCount * retrySleepTime * 1000
            LogUtil.detail(TAG, "wait before retry event(" + (sleepMsec / 1000) + " sec)")
            GlossomAdsHandlerUtils.postDelayed(getHandler(), retryTask, sleepMsec.toLong())
        } else {
            if (listener != null) {
                val decodedUrl = GlossomAdsUtils.decode(this.eventUrl)
                if (!decodedUrl.isNullOrBlank()) {
                    listener!!.onFinishEvent(decodedUrl, false, this.uniqueId)
                } else {
                    LogUtil.detail(TAG, "send finish event failed. decoded url is null")
                }
            }
            this.finishCurrentEvent()
        }
    }

    fun setMaxRetryCount(count: Int) {
        maxRetryCount = count
    }

    /**
     * In seconds; scheduleRetry multiplies it by 1000.
     */
    fun setRetrySleepTime(second: Int) {
        retrySleepTime = second
    }

    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener?) {
        this.listener = listener
    }

    /**
     * Replaces the whole contents of the map with param; a null param leaves the map unchanged.
     */
    fun setReplaceParam(param: HashMap<String, String>?) {
        if (param != null) {
            if (replaceParams != null) {
                replaceParams!!.clear()
            }
            if (replaceParams != null) {
                replaceParams!!.putAll(param)
            }
        }
    }

    fun addReplaceParam(key: String, value: String) {
        if (replaceParams != null) {
            replaceParams!!.put(key, value)
        }
    }

    fun removeReplaceParam(key: String?) {
        if (replaceParams != null) {
            replaceParams!!.remove(key)
        }
    }

    /**
     * Posted after each finish, on resume, and by the repeat check. Unlike sendNextEvent, it
     * checks neither status nor connectivity. Example of the repeat check: lastStartTime 10000,
     * now 11500, and 11500 < 13000, so it reposts itself for 3 s later and sets IDLE.
     */
    private val sendEventTask: Runnable = Runnable {
        val previousEvent = currentEvent

        currentEvent = peekCurrentEvent()
        if (currentEvent != null) {
            var isSend = true
            if (isSameEvent(previousEvent)) {
                val currentTime = System.currentTimeMillis()
                if (currentTime < lastStartTime + 3000L) {
                    GlossomAdsHandlerUtils.postDelayed(getHandler(), sendEventTask, 3000L)
                    isSend = false
                }
            }

            if (isSend) {
                status = TrackerStat.RUNNING
                sendCurrentEvent()
            } else {
                status = TrackerStat.IDLE
            }
        } else {
            clear()
        }
    }

    /**
     * Works on the retry-queue head. Once the head is due, it adds that record to the main queue
     * and posts a send, and sendResendEvent adds a rebuilt copy as well. It then removes the head
     * and reposts itself at once for the next one. If the head is not yet due, it reposts itself
     * after the remaining time. A missing next_retry_time counts as due now. Any exception ends
     * the chain until resendRetryEvents restarts it.
     */
    private val retryEventTask: Runnable = Runnable {
        try {
            if (retryQueue != null && !retryQueue!!.isEmpty()) {
                if (currentRetryEvent == null) {
                    currentRetryEvent = retryQueue!!.peek()
                }

                if (currentRetryEvent != null) {
                    val currentTime = System.currentTimeMillis()
                    val nextRetryTime =
                        currentRetryEvent!!.optString(
                            "next_retry_time",
                            currentTime.toString()
                        ).toLong()

                    if (currentTime >= nextRetryTime) {
                        if (queue != null) {
                            queue!!.add(currentRetryEvent!!)
                            if (getHandler() != null) {
                                getHandler()!!.post(sendEventTask)
                            }
                        }

                        // The count passed is the retry-queue size before this record is removed,
                        // so it includes this record.
                        sendResendEvent(retryQueue!!.size)

                        retryQueue!!.remove(currentRetryEvent!!)

                        currentRetryEvent = null

                        if (getHandler() != null) {
                            getHandler()!!.post(retryEventTask)
                        }
                    } else {
                        var interval = nextRetryTime - currentTime
                        if (interval < 0) {
                            interval = 0
                        }
                        if (getHandler() != null) {
                            getHandler()!!.postDelayed(retryEventTask, interval)
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * A null JSON body becomes a null string body.
     */
    fun sendEvent(
        baseUrl: String?,
        postParam: JSONObject?,
        isFirstSend: Boolean,
        uniqueId: String? = null,
        bodyCompression: Int = 0,
        retryInterval: Long = 0
    ) {
        sendEvent(
            baseUrl,
            postParam?.toString(),
            isFirstSend,
            uniqueId,
            bodyCompression,
            retryInterval
        )
    }

    /**
     * A blank base URL is ignored with no listener callback. Both paths use method "POST", so
     * queued records have sendType POST and keep their body under "pramString".
     */
    fun sendEvent(
        baseUrl: String?,
        postParam: String?,
        isFirstSend: Boolean = false,
        uniqueId: String? = null,
        bodyCompression: Int = 0,
        retryInterval: Long = 0
    ) {
        if (!baseUrl.isNullOrBlank()) {
            val url = buildUrl(baseUrl)
            // First sends skip the queue and retry logic entirely: one direct request, never
            // persisted or retried, whose end is reported without touching the queued events.
            if (isFirstSend) {
                sendEventNow("POST", url, postParam, bodyCompression, uniqueId)
            } else {
                // The record is built and queued on the handler thread, so this call returns
                // before the event is stored.
                sendEventAsync(
                    "POST",
                    url,
                    "pramString",
                    postParam,
                    uniqueId,
                    bodyCompression,
                    retryInterval
                )
            }
        }
    }

    /**
     * Runs after the delay set by scheduleRetry. When paused or offline it returns, and nothing
     * here reschedules it. The count read here has already been incremented, so the first retry
     * reports 1. The response code and timeout flag are the ones the finish listener stored for
     * the last failure.
     */
    internal fun retryEvent() {
        if (isPausedOrOffline()) return

        val retryCount = GlossomAdsPreferencesUtil.getInt(
            AdfurikunSdk.appContext,
            SHARED_PREFERENCES_FILE_NAME,
            SHARED_PREFERENCES_EVENT_RETRY_KEY,
            0
        )
        val responseCode = GlossomAdsPreferencesUtil.getInt(
            AdfurikunSdk.appContext,
            SHARED_PREFERENCES_FILE_NAME,
            SHARED_PREFERENCES_RESPONSE_CODE_KEY,
            -1
        )
        val isTimeout = GlossomAdsPreferencesUtil.getBoolean(
            AdfurikunSdk.appContext,
            SHARED_PREFERENCES_FILE_NAME,
            SHARED_PREFERENCES_IS_TIMEOUT_KEY,
            false
        )

        if (listener != null) {
            val decodedUrl = GlossomAdsUtils.decode(this.eventUrl)
            if (!decodedUrl.isNullOrBlank()) {
                listener!!.onRetryEvent(
                    decodedUrl,
                    retryCount,
                    responseCode,
                    isTimeout,
                    this.uniqueId
                )
            } else {
                LogUtil.detail(TAG, "retry event failed. decoded url is null")
            }
        }
        LogUtil.detail(
            TAG,
            "retry event request (url = " + GlossomAdsUtils.decode(eventUrl) + ", count = " + retryCount + ")"
        )
        sendCurrentEvent()
    }

    /**
     * The "id" field of the current body; "" when there is no body or it is not valid JSON.
     */
    val eventId: String?
        get() {
            var eventId = ""
            try {
                val pramString: String? = currentEvent?.optString("pramString", "")
                if (!pramString.isNullOrBlank()) {
                    eventId = JSONObject(pramString).optString("id", "")
                }
            } catch (ignored: JSONException) {
            }
            return eventId
        }

    /**
     * "" when the record has no uniqueId, and null when there is no current event.
     */
    val uniqueId: String?
        get() = currentEvent?.optString("uniqueId", "")

    /**
     * Sends currentEvent with its statistics added. A blank URL reports failure and moves on to
     * the next event. Without an app context nothing is sent and status stays RUNNING. GET sends
     * no body.
     */
    private fun sendCurrentEvent() {
        val url = eventUrl
        if (url != null && !url.isBlank()) {
            lastStartTime = System.currentTimeMillis()
        }
        var eventParams = this.eventParams
        eventParams = addStatistics(eventParams)

        val bodyCompression = this.bodyCompression
        if (listener != null) {
            listener!!.onStartEvent(this.eventUrl, this.uniqueId)
        }

        val eventUrl = this.eventUrl
        if (eventUrl.isNullOrBlank()) {
            if (listener != null) {
                listener!!.onFinishEvent("", false, this.uniqueId)
            }
            finishCurrentEvent()
        } else {
            var method: String? = eventSendType
            if (method.isNullOrBlank()) {
                method = defaultSendType
            }

            if (AdfurikunSdk.appContext != null) {
                val url = this.eventUrl
                if (url != null && !url.isBlank()) {
                    startRequestTime = System.currentTimeMillis()
                }
                val loader = if ((SEND_TYPE_GET == method))
                    GlossomAdsDataLoader(
                        getLoaderFinishListener(),
                        eventUrl,
                        GlossomAdsLoader.HttpMethod.GET,
                        GlossomAdsLoader.DEFAULT_READ_TIMEOUT_MSEC,
                        GlossomAdsLoader.DEFAULT_CONNECTION_TIMEOUT_MSEC,
                        bodyCompression
                    )
                else
                    GlossomAdsDataLoader(
                        getLoaderFinishListener(),
                        eventUrl,
                        GlossomAdsLoader.HttpMethod.POST,
                        eventParams,
                        GlossomAdsLoader.DEFAULT_READ_TIMEOUT_MSEC,
                        GlossomAdsLoader.DEFAULT_CONNECTION_TIMEOUT_MSEC,
                        bodyCompression
                    )
                // load() returning false means the request never started. The event stays at the
                // head and the send is retried after 1 s. The repeat check then usually defers it:
                // started at t, it runs at t+1000 < t+3000 and is delayed again to about t+4000.
                if (!loader.load()) {
                    if (listener != null) {
                        val decodedUrl = GlossomAdsUtils.decode(eventUrl)
                        if (!decodedUrl.isNullOrBlank()) {
                            listener!!.onFinishEvent(decodedUrl, false, this.uniqueId)
                        } else {
                            LogUtil.detail(TAG, "send finish event failed. decoded url is null")
                        }
                    }
                    loader.cancel()
                    status = TrackerStat.IDLE
                    GlossomAdsHandlerUtils.postDelayed(
                        getHandler(),
                        this.sendEventTask,
                        1000L
                    )
                }
            }
        }
    }

    /**
     * The same as the JSON overload above, with isFirstSend false and no uniqueId.
     */
    fun sendEvent(
        baseUrl: String?,
        postParam: JSONObject?
    ) {
        sendEvent(baseUrl, postParam?.toString())
    }

    /**
     * Record fields are all strings: sendType, url, optional uniqueId, the body under paramKey
     * (POST only), bodyCompression and retry_interval. sendNextEvent runs even when adding fails.
     */
    private fun sendEventAsync(
        method: String?,
        url: String?,
        paramKey: String?, paramVal: String?,
        uniqueId: String?,
        bodyCompression: Int,
        retryInterval: Long
    ) {
        if (getHandler() != null) {
            val runnable = Runnable {
                try {
                    if (queue != null) {
                        val param = HashMap<String?, String?>()
                        param["sendType"] = method
                        param["url"] = url ?: ""
                        if (!uniqueId.isNullOrBlank()){
                            param["uniqueId"] = uniqueId
                        }
                        if ((SEND_TYPE_POST == method)) {
                            if (!paramKey.isNullOrBlank()) {
                                if (!paramVal.isNullOrBlank()) {
                                    param[paramKey] = paramVal
                                }
                            }
                        }
                        param["bodyCompression"] = bodyCompression.toString()
                        param["retry_interval"] = retryInterval.toString()
                        queue!!.add(JSONObject(param))
                    }
                } catch (ignored: Exception) {
                }

                sendNextEvent()
            }
            getHandler()!!.post(runnable)
        }
    }

    private val retryTask: Runnable = Runnable {
        this.retryEvent()
    }

    /**
     * While set, peekCurrentEvent returns this instead of the queue head, and removeCurrentEvent
     * removes it from the queue.
     */
    fun setCurrentEvent(event: JSONObject?) {
        currentEvent = event
    }

    /**
     * Copies the failed event into the retry queue with the reason, failed_time in seconds and
     * next_retry_time in milliseconds. For example, an interval of 60000 at N ms gives N+60000.
     * resendRetryEvents then restarts the timer so the new record is seen.
     */
    private fun postRetryEvent(errorReason: String?, retryIntervalMsec : Long) {
        // The event and its compression are taken now: finishCurrentEvent clears currentEvent
        // before the posted task runs.
        val currentEvent = currentEvent
        val bodyCompression = bodyCompression
        if (getHandler() != null) {
            getHandler()!!.post(Runnable {
                try {
                    if (currentEvent == null || retryQueue == null) {
                        return@Runnable
                    }

                    val param = HashMap<String, String?>()
                    val sendType = currentEvent.optString("sendType")
                    param["sendType"] = sendType

                    val url = currentEvent.optString("url")
                    param["url"] = url

                    val uniqueId = currentEvent.optString("uniqueId")
                    if (!uniqueId.isNullOrBlank()){
                        param["uniqueId"] = uniqueId
                    }

                    val pramString = currentEvent.optString("pramString")
                    if ((SEND_TYPE_POST == sendType)) {
                        if (!pramString.isNullOrBlank()) {
                            param["pramString"] = pramString
                        }
                    }
                    param["bodyCompression"] = bodyCompression.toString()
                    param["retry_interval"] = retryIntervalMsec.toString()
                    param["last_error_reason"] = errorReason ?: ""
                    param["failed_time"] = (System.currentTimeMillis() / 1000L).toString()
                    param["next_retry_time"] = (System.currentTimeMillis() + retryIntervalMsec).toString()

                    retryQueue!!.add(JSONObject(param))
                    resendRetryEvents()
                } catch (ignored: Exception) {
                }
            })
        }
    }

    /**
     * Rebuilds a retry record for the main queue. A POST body gets sdk_time and sdk_time_ms, and
     * its "event" is replaced by an info element holding resend_event_count. JSONObject("")
     * throws, so a record with no body, which includes any GET record, is not added.
     */
    private fun sendResendEvent(resendCount: Int) {
        // Taken now: retryEventTask clears currentRetryEvent before the posted task runs.
        val currentRetryEvent = currentRetryEvent
        if (getHandler() != null) {
            getHandler()!!.post(Runnable {
                try {
                    if (currentRetryEvent == null || queue == null) {
                        return@Runnable
                    }

                    val param = HashMap<String, String?>()
                    val sendType = currentRetryEvent.optString("sendType")
                    param["sendType"] = sendType

                    val url = currentRetryEvent.optString("url")
                    param["url"] = url

                    val uniqueId = currentRetryEvent.optString("uniqueId")
                    if (!uniqueId.isNullOrBlank()){
                        param["uniqueId"] = uniqueId
                    }

                    val paramObject = JSONObject(currentRetryEvent.optString("pramString", ""))
                    if ((SEND_TYPE_POST == sendType)) {
                        val pramString = paramObject.toString()
                        if (!pramString.isBlank()) {
                            val currentTime = System.currentTimeMillis()
                            paramObject.put("sdk_time", currentTime / 1000L)
                            paramObject.put("sdk_time_ms", currentTime)

                            val element = JSONObject()
                            element.put("type", "info")
                            val ext = JSONObject()
                            ext.put(
                                "information_type",
                                "resend_event"
                            )
                            val information = JSONArray()
                            information.put(
                                JSONObject().put("key", "resend_event_count")
                                    .put("value", resendCount.toString())
                            )
                            ext.put(
                                "information",
                                information
                            )
                            element.put("ext", ext)

                            paramObject.put("event", element)

                            param["pramString"] = paramObject.toString()
                        }
                    }

                    // retry_interval is carried over, so a resent event that fails again with a
                    // positive interval goes back to the retry queue.
                    val retryInterval : Long = currentRetryEvent.optString("retry_interval", "-1")?.toLong() ?: -1
                    param["bodyCompression"] = currentRetryEvent.optString("bodyCompression", "0")
                    param["retry_interval"] = retryInterval.toString()
                    queue!!.add(JSONObject(param))
                    sendNextEvent()
                } catch (ignored: Exception) {
                }
            })
        }
    }

    /**
     * Removing first keeps a single retryEventTask chain; it restarts only when the retry queue
     * has records.
     */
    private fun resendRetryEvents() {
        if (getHandler() != null) {
            getHandler()!!.removeCallbacks(retryEventTask)

            if (retryQueue == null || retryQueue!!.isEmpty()) {
                return
            }

            getHandler()!!.post(retryEventTask)
        }
    }

    /**
     * Runs on the caller's thread with the URL already built; nothing is queued, and the listener
     * sees the URL as given, not decoded.
     */
    private fun sendEventNow(method: String?, url: String?, postParam: String?, bodyCompression: Int, uniqueId: String?) {
        if (listener != null) {
            listener!!.onStartEvent(url, uniqueId)
        }
        // Its own listener: the shared one would finish or retry the queue's current event.
        val finishListener = object : GlossomAdsLoader.OnLoaderFinishListener {
            override fun finishLoad(result: GlossomAdsResponse?) {
                listener?.onFinishEvent(url, result?.isSuccess == true, uniqueId)
            }
        }

        val loader = if ((SEND_TYPE_GET == method))
            GlossomAdsDataLoader(
                finishListener,
                url,
                GlossomAdsLoader.HttpMethod.GET,
                GlossomAdsLoader.DEFAULT_READ_TIMEOUT_MSEC,
                GlossomAdsLoader.DEFAULT_CONNECTION_TIMEOUT_MSEC,
                bodyCompression
            )
        else
            GlossomAdsDataLoader(
                finishListener,
                url,
                GlossomAdsLoader.HttpMethod.POST,
                postParam,
                GlossomAdsLoader.DEFAULT_READ_TIMEOUT_MSEC,
                GlossomAdsLoader.DEFAULT_CONNECTION_TIMEOUT_MSEC,
                bodyCompression
            )
        if (!loader.load()) {
            if (listener != null) {
                listener!!.onFinishEvent(url, false, uniqueId)
            }
        }
    }

    /**
     * Every task in this object is posted here, so they run one at a time on the
     * "glossomAdsLibraryEvent" thread. After the first call this never returns null.
     */
    private fun getHandler(): Handler? {
        if (handler == null) {
            val thread = HandlerThread("glossomAdsLibraryEvent")
            thread.start()
            handler = Handler(thread.looper)
        }
        return handler
    }

    /**
     * These accessors read fields of currentEvent and return null when there is none.
     */
    val eventUrl: String?
        get() = currentEvent?.optString("url", "")

    val eventParams: String?
        get() = currentEvent?.optString("pramString", "")

    val eventSendType: String?
        get() = currentEvent?.optString("sendType", "")

    /**
     * A missing, blank or non-numeric value gives 0.
     */
    val bodyCompression: Int
        get() {
            return try {
                val bodyCompression = currentEvent?.optString("bodyCompression", "0") ?: "0"
                if (bodyCompression.isNotBlank()) {
                    bodyCompression.toInt()
                } else {
                    0
                }
            } catch (ignored: Exception) {
                0
            }
        }

    /**
     * A missing, blank or non-numeric value gives -1. Only a positive value sends a failed event
     * to the retry queue; any other value uses scheduleRetry.
     */
    val retryInterval: Long
        get() {
            return try {
                val retryInterval = currentEvent?.optString("retry_interval", "-1") ?: "-1"
                if (retryInterval.isNotBlank()) {
                    retryInterval.toLong()
                } else {
                    -1
                }
            } catch (ignored: Exception) {
                -1
            }
        }

    val lastErrorReason: String
        get() {
            return try {
                currentEvent?.optString("last_error_reason", "") ?: ""
            } catch (ignored: Exception) {
                ""
            }
        }

    /**
     * Seconds, as written by postRetryEvent; -1 when missing or not a number. addStatistics treats
     * only values above 0 as set.
     */
    val failedTime: Int
        get() {
            return try {
                val failedTime = currentEvent?.optString("failed_time", "-1") ?: "-1"
                if (failedTime.isNotBlank()) {
                    failedTime.toInt()
                } else {
                    -1
                }
            } catch (ignored: Exception) {
                -1
            }
        }

    /**
     * Empties both queues but leaves currentEvent, currentRetryEvent and the stored retry count as
     * they are.
     */
    fun clearEventData() {
        try {
            if (queue != null) {
                queue!!.clear()
            }
            if (retryQueue != null) {
                retryQueue!!.clear()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Same as sendEventTask but guarded: it sends only when no request is running and the tracker
     * is neither paused nor offline. Events added during a request just wait, and
     * finishCurrentEvent posts the next send.
     */
    private fun sendNextEvent() {
        if (status != TrackerStat.RUNNING && !isPausedOrOffline()) {
            val previousEvent = currentEvent

            currentEvent = peekCurrentEvent()
            if (currentEvent != null) {
                var isSend = true
                if (isSameEvent(previousEvent)) {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime < lastStartTime + 3000L) {
                        GlossomAdsHandlerUtils.postDelayed(getHandler(), this.sendEventTask, 3000L)
                        isSend = false
                    }
                }

                if (isSend) {
                    status = TrackerStat.RUNNING
                    sendCurrentEvent()
                } else {
                    status = TrackerStat.IDLE
                }
            } else {
                clear()
            }
        }
    }

    /**
     * Handles the outcome of every queued request. Success needs isSuccess and no timeout. A
     * failure with a blank request URL is reported and dropped. Other failures record the failure
     * statistics and then either move the event to the retry queue (positive retry_interval) or
     * store the code and timeout flag and call scheduleRetry.
     */
    private fun getLoaderFinishListener(): GlossomAdsLoader.OnLoaderFinishListener? {
        if (loaderFinishListener == null) {
            loaderFinishListener = object : GlossomAdsLoader.OnLoaderFinishListener {
                override fun finishLoad(res: GlossomAdsResponse?) {
                    val requestUrl = res?.requestUrl ?: ""
                    val responseCode = res?.responseCode ?: 0
                    val isTimeout = res?.isTimeout ?: false
                    val isSuccess = res?.isSuccess ?: false

                    // Latency is in seconds from startRequestTime: 1500 ms gives 1.5.
                    if (requestUrl.isNotBlank()) {
                        lastLatency =
                            ((System.currentTimeMillis() - startRequestTime) / 1000f)
                    }
                    if (!isTimeout && isSuccess) {
                        if (requestUrl.isNotBlank()) {
                            incrementCount += 1
                            lastEventId = eventId ?: ""
                            // The request URL is recorded as the event type, so the statistics
                            // report it as last_event_type.
                            lastEventType = requestUrl
                        }
                        if (listener != null) {
                            val decodedUrl = GlossomAdsUtils.decode(requestUrl)
                            if (!decodedUrl.isNullOrBlank()) {
                                listener!!.onFinishEvent(
                                    decodedUrl,
                                    true,
                                    uniqueId
                                )
                            } else {
                                LogUtil.detail(TAG, "send finish event failed. decoded url is null")
                            }
                        }
                        LogUtil.detail(TAG, "send event url = " + GlossomAdsUtils.decode(requestUrl))
                        finishCurrentEvent()
                    } else {
                        val errorMessage = res?.errorMessage ?: ""
                        LogUtil.detail(
                            TAG,
                            "failed to send event url = " + GlossomAdsUtils.decode(
                                requestUrl
                            ) + ", reason = " + errorMessage
                        )
                        if (requestUrl.isNotBlank()) {
                            mLastErrorReason = errorMessage
                            lastFailedEventId = eventId ?: ""
                            lastFailedEventType = requestUrl
                            val retryIntervalMsec = retryInterval
                            if (retryIntervalMsec > 0) {
                                postRetryEvent(errorMessage, retryIntervalMsec)
                                // Removing the event from the main queue lets the next event go
                                // ahead while this one waits in the retry queue.
                                finishCurrentEvent()
                            } else {
                                // Stored so that retryEvent can pass them to onRetryEvent.
                                GlossomAdsPreferencesUtil.setInt(
                                    AdfurikunSdk.appContext,
                                    SHARED_PREFERENCES_FILE_NAME,
                                    SHARED_PREFERENCES_RESPONSE_CODE_KEY,
                                    responseCode
                                )
                                GlossomAdsPreferencesUtil.setBoolean(
                                    AdfurikunSdk.appContext,
                                    SHARED_PREFERENCES_FILE_NAME,
                                    SHARED_PREFERENCES_IS_TIMEOUT_KEY,
                                    isTimeout
                                )
                                scheduleRetry()
                            }
                        } else {
                            if (listener != null) {
                                val decodedUrl = GlossomAdsUtils.decode(requestUrl)
                                if (!decodedUrl.isNullOrBlank()) {
                                    listener!!.onFinishEvent(
                                        decodedUrl,
                                        false,
                                        uniqueId
                                    )
                                } else {
                                    LogUtil.detail(TAG, "send finish event failed. decoded url is null")
                                }
                            }
                            finishCurrentEvent()
                        }
                   }
                }
            }
        }
        return loaderFinishListener
    }

    private const val TAG: String = "adfurikun"

    /**
     * Keys in the preferences file that hold delayed-retry state; finishCurrentEvent resets all
     * three.
     */
    private const val SHARED_PREFERENCES_FILE_NAME = "GlossomAdsLibrary"

    private const val SHARED_PREFERENCES_RESPONSE_CODE_KEY = "response_code"
    private const val SHARED_PREFERENCES_IS_TIMEOUT_KEY = "is_timeout"
    private const val SHARED_PREFERENCES_EVENT_RETRY_KEY = "eventRetry"
}
