package model

import org.json.JSONObject

/** An ad as the ad server describes it, with the paths of its files once cached. */
open class AdUnit(json: JSONObject = JSONObject()) {
    /**
     * Missing keys give the opt defaults: 0, "" and false.
     */
    val id: Int = json.optInt("id")
    val videoUrl: String = json.optString("videoUrl")
    val endCardUrl: String = json.optString("endCardUrl")
    val endCardHtmlUrl: String = json.optString("endCardHtmlUrl")
    val errorUrl: String = json.optString("errorUrl")
    val disableCacheAsset: Boolean = json.optBoolean("disableCacheAsset")
    /**
     * A missing key gives "", not null; null comes only from a later assignment.
     */
    var htmlOnPlayingHtml: String? = json.optString("htmlOnPlayingHtml")
    var htmlOnPlayingUrl: String? = null

    /** The asset urls of the on-playing HTML. */
    val assets: Array<String> = json.optJSONArray("assets").let { a -> Array(a?.length() ?: 0) { a!!.getString(it) } }

    var cacheDirectoryPath: String? = null
        private set

    /** The cached main file: the video, or the HTML of an ad without one. */
    var cachedFilePath: String? = null
        private set
    private var htmlPath: String? = null

    /** The cached end card, which is the main file itself when it has no end card of its own. */
    val endCardFilePath: String?
        get() = htmlPath ?: cachedFilePath

    /**
     * Both paths are set together. The end card falls back to this path until setHtmlPath is
     * called.
     */
    fun setCachePaths(directory: String, path: String) {
        cacheDirectoryPath = directory
        cachedFilePath = path
    }

    fun setHtmlPath(path: String) {
        htmlPath = path
    }
}
