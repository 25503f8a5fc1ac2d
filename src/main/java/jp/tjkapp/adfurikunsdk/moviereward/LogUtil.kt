/*
 * Sends tagged messages to logcat at debug or error level.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

object LogUtil {

    fun detail(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun detail_e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
