/*
 * Writes every message to Android's log under the tag AdLog, one method per level; a null message
 * is written as the text null.
 */
package util

import android.util.Log

/** The one logger of the ad code. */
object AdLog {
    private const val TAG = "AdLog"

    @JvmStatic
    fun debug(message: String?) {
        Log.d(TAG, message.toString())
    }

    @JvmStatic
    fun log(message: String?) {
        Log.v(TAG, message.toString())
    }

    @JvmStatic
    fun info(message: String?) {
        Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun warn(message: String?) {
        Log.w(TAG, message.toString())
    }

    /**
     * Java callers also get error without a throwable, which then logs no stack trace.
     */
    @JvmStatic
    @JvmOverloads
    fun error(message: String?, throwable: Throwable? = null) {
        Log.e(TAG, message.toString(), throwable)
    }
}
