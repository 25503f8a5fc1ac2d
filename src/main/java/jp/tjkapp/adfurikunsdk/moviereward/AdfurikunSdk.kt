package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * Holds the application context that the event tracking code works with. The caller sets it before
 * GlossomAdsEventTracker.initialize().
 */
object AdfurikunSdk {
    /**
     * Stays null until the caller sets it; nothing here clears it.
     */
    var appContext: Context? = null
}
