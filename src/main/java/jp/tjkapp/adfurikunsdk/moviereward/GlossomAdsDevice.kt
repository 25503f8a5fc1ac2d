/*
 * Collects device and app facts as plain values, reading them from the context or the system on
 * each call with nothing cached. A missing context, a null system value or a failed lookup gives a
 * fallback instead of an exception: an empty string, a phone, an unknown connection or the default
 * locale. Callers can therefore put the results straight into request parameters.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import java.util.Locale

/**
 * What the event URLs report about the device and the app. Device and connection types follow the
 * OpenRTB codes.
 */
object GlossomAdsDevice {
    private const val DEVICE_TYPE_PHONE = 4
    private const val DEVICE_TYPE_TABLET = 5
    private const val CONNECTION_TYPE_UNKNOWN = 0
    private const val CONNECTION_TYPE_ETHERNET = 1
    private const val CONNECTION_TYPE_WIFI = 2
    private const val CONNECTION_TYPE_CELLULAR = 3
    private const val PREFERENCES_FILE_NAME = "GlossomAdsLibrary"
    private const val PREFERENCES_ADVERTISING_ID_KEY = "advertising_id"

    // The WebView's user agent when asked for and available, else the system's http.agent.
    fun getUserAgent(context: Context?, useWebView: Boolean): String {
        if (useWebView && context != null) {
            // Any exception here falls through to the system property instead of reaching the
            // caller.
            try {
                return WebSettings.getDefaultUserAgent(context)
            } catch (ignored: Exception) {
            }
        }
        return System.getProperty("http.agent") ?: ""
    }

    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    fun getOsName(): String = "Android"

    fun getModelName(): String = Build.MODEL ?: ""

    fun getMakerName(): String = Build.MANUFACTURER ?: ""

    fun getLocalLanguage(context: Context?): String = locale(context).language

    fun getCountryName(context: Context?): String = locale(context).country

    fun getDeviceType(context: Context?): Int {
        // Without a context or its configuration, the device counts as a phone.
        val configuration = context?.resources?.configuration ?: return DEVICE_TYPE_PHONE
        // Masking keeps only the size bits of screenLayout. Large (3) and xlarge (4) count as
        // tablets and give 5, while a normal (2) screen gives 4.
        val size = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) DEVICE_TYPE_TABLET else DEVICE_TYPE_PHONE
    }

    @Suppress("DEPRECATION")
    fun getConnectionType(context: Context?): Int {
        // The safe cast turns a missing service into null, so no context, no service or no active
        // network all end in the unknown type (0).
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Any other network type also falls to the else branch and gives 0.
        return when (cm?.activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_ETHERNET -> CONNECTION_TYPE_ETHERNET
            ConnectivityManager.TYPE_WIFI -> CONNECTION_TYPE_WIFI
            ConnectivityManager.TYPE_MOBILE -> CONNECTION_TYPE_CELLULAR
            else -> CONNECTION_TYPE_UNKNOWN
        }
    }

    fun getCarrierName(context: Context?): String {
        val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Without a telephony service, the carrier is an empty string.
        return tm?.networkOperatorName ?: ""
    }

    fun getAppVersionName(context: Context?): String {
        return try {
            // An unknown package makes getPackageInfo throw; the catch returns an empty string for
            // that and for any other failure.
            context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    // The app's package name, which the event URLs report as its bundle.
    fun getAppName(context: Context?): String = context?.packageName ?: ""

    fun getPreferencesAdvertisingId(context: Context?): String {
        // This only reads the preference; a missing context or key gives an empty string.
        return context?.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
            ?.getString(PREFERENCES_ADVERTISING_ID_KEY, "") ?: ""
    }

    @Suppress("DEPRECATION")
    private fun locale(context: Context?): Locale {
        // The configuration's locale is used first; the JVM default applies only when the context
        // or its configuration is missing.
        return context?.resources?.configuration?.locale ?: Locale.getDefault()
    }
}
