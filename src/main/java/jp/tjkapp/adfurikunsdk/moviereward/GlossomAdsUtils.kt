/*
 * Small stateless helpers for JSON, connectivity, stack traces, closing and URL encoding. Most of
 * them turn a null input or a failure into a fallback value instead of throwing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.net.ConnectivityManager
import java.io.Closeable
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

object GlossomAdsUtils {

    fun getJsonString(map: Map<String, String>): String {
        // Each entry becomes a string member; for example, a map of "a" to "1" gives {"a":"1"}.
        return JSONObject(map).toString()
    }

    // Without a context the state cannot be known, and the device counts as offline.
    @Suppress("DEPRECATION")
    fun isConnected(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.activeNetworkInfo?.isConnected ?: false
    }

    fun printStackTrace(throwable: Throwable): String {
        val writer = StringWriter()
        throwable.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    fun close(closeable: Closeable?) {
        try {
            // Errors while closing are swallowed, so a cleanup call cannot replace the exception
            // that led to it.
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }

    fun encode(value: String?): String {
        // Null is encoded as an empty string, and spaces become "+" as in form encoding.
        return URLEncoder.encode(value ?: "", "UTF-8")
    }

    fun decode(value: String?): String? {
        if (value == null) {
            return null
        }
        return try {
            // A malformed escape such as "%zz" makes decode throw, and the catch returns null.
            URLDecoder.decode(value, "UTF-8")
        } catch (e: Exception) {
            null
        }
    }
}
