/*
 * Sends each tracking request on a single background thread shared by all senders, so requests run
 * one at a time in the order sent, and a failure is only logged.
 */
package ad.cache

import android.content.Context
import android.text.TextUtils
import util.AdLog
import util.Downloader
import java.util.concurrent.Executors

/** Requests tracking urls off the main thread. */
class EventSender {
    enum class EventType { ERROR }

    fun send(context: Context?, url: String?, type: EventType) {
        // A null or empty url sends nothing and logs nothing.
        if (TextUtils.isEmpty(url)) return
        executor.execute {
            try {
                Downloader.get(url!!)
                AdLog.debug("Sent $type event to $url")
            } catch (e: Exception) {
                AdLog.error("Failed to send $type event to $url", e)
            }
        }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor()
    }
}
