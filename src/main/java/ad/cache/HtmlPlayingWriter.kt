/*
 * A Callable step that points an ad's on-playing HTML at cached assets. parseEndCard returns a
 * triple: the assets to cache, the files to download and the rewritten HTML. The rewritten HTML is
 * written to the directory, the files are downloaded into it, and the ad is returned as V.
 */
package ad.cache

import android.content.Context
import android.text.TextUtils
import model.AdUnit
import exception.AdError
import vast.VastErrorCode
import java.io.File
import java.util.concurrent.Callable

/**
 * Caches the assets referenced by the ad's "on playing" HTML, writes that HTML into the
 * cache directory and stores the path of the written file on the ad.
 */
internal class HtmlPlayingWriter<V>(
    private val cache: AdAssetCache,
    private val file: File,
    private val videoAd: AdUnit,
    private val context: Context
) : Callable<V> {

    @Throws(AdError::class)
    override fun call(): V {
        val path = file.absolutePath
        // Without HTML there is nothing to serve, so any stale on-playing URL is cleared.
        if (TextUtils.isEmpty(videoAd.htmlOnPlayingHtml)) {
            videoAd.htmlOnPlayingUrl = null
        } else {
            val cacheAssetsResultTriple = cache.parseEndCard(path, videoAd.htmlOnPlayingHtml, videoAd.assets)
            val cacheAssets = cacheAssetsResultTriple.first
            val downloadFiles = cacheAssetsResultTriple.second
            videoAd.htmlOnPlayingHtml = cacheAssetsResultTriple.third

            // The file name is keyed by ad id. For example, an ad with id 7 writes
            // 7_htmlOnPlaying.html.
            val htmlFile = File(path, "${videoAd.id}_htmlOnPlaying.html")
            AdAssetCache.FileWriter.write(AdAssetCache.TAG, videoAd.htmlOnPlayingHtml, htmlFile)
            AdAssetCache.downloadFiles(
                cache, downloadFiles,
                file,
                cacheAssets,
                videoAd,
                context,
                VastErrorCode.UNABLE_TO_FETCH_COMPANIONADS_OR_RESOURCE
            )
            // The URL is set last, so it is recorded only after both the write and the downloads
            // have returned without throwing.
            videoAd.htmlOnPlayingUrl = htmlFile.absolutePath
        }
        return videoAd as V
    }

}
