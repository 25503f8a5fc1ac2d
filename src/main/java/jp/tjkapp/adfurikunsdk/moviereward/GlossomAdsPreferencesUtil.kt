package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * Values kept in the app's SharedPreferences file of the given name. Without a context the getters
 * give the default and the setters do nothing.
 */
object GlossomAdsPreferencesUtil {

    fun getInt(context: Context?, file: String, key: String, defaultValue: Int): Int {
        return context?.getSharedPreferences(file, Context.MODE_PRIVATE)?.getInt(key, defaultValue) ?: defaultValue
    }

    fun setInt(context: Context?, file: String, key: String, value: Int) {
        // commit writes the file before returning, unlike apply.
        context?.getSharedPreferences(file, Context.MODE_PRIVATE)?.edit()?.putInt(key, value)?.commit()
    }

    fun getBoolean(context: Context?, file: String, key: String, defaultValue: Boolean): Boolean {
        return context?.getSharedPreferences(file, Context.MODE_PRIVATE)?.getBoolean(key, defaultValue) ?: defaultValue
    }

    fun setBoolean(context: Context?, file: String, key: String, value: Boolean) {
        context?.getSharedPreferences(file, Context.MODE_PRIVATE)?.edit()?.putBoolean(key, value)?.commit()
    }
}
