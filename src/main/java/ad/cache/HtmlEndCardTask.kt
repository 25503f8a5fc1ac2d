/*
 * Downloads a single HTML end card for an ad unit into the cache directory and records where it
 * was saved. A non-empty endCardHtmlUrl takes precedence over endCardUrl. That choice decides the
 * file name and which path setter runs after the download.
 */
package ad.cache

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import model.AdUnit
import exception.AdException
import filename.VideoFileNames
import vast.VastErrorCode
import java.io.File
import java.util.concurrent.Callable

internal class HtmlEndCardTask<V>(
    private val cache: AdAssetCache,
    private val cacheDir: File,
    private val adUnit: AdUnit,
    private val context: Context
) : Callable<V> {

    @Throws(AdException::class)
    override fun call(): V {
        val parentCacheDir = cacheDir.absolutePath
        val hasHtmlUrl = !TextUtils.isEmpty(adUnit.endCardHtmlUrl)
        val html = if (hasHtmlUrl) adUnit.endCardHtmlUrl else adUnit.endCardUrl
        // The HTML-URL case names the file with VideoFileNames.fileName(id); otherwise an id of 42
        // gives 42_end_card.html.
        val fileName = if (hasHtmlUrl) VideoFileNames.fileName(adUnit.id) else adUnit.id.toString() + "_end_card.html"
        val htmlFile = File(parentCacheDir, fileName)
        val fileToDownload: MutableList<Pair<String, File>> = ArrayList()
        val pair = Pair.create(html, htmlFile)
        fileToDownload.add(pair)

        AdAssetCache.downloadFiles(
            cache, fileToDownload, cacheDir,
            null, adUnit, context, VastErrorCode.UNABLE_TO_FETCH_COMPANIONADS_OR_RESOURCE
        )
        // Only the HTML-URL case runs cleanUp and sets the cache paths; the fallback case only
        // stores the HTML path.
        if (hasHtmlUrl) {
            AdAssetCache.cleanUp(cache, parentCacheDir)
            adUnit.setCachePaths(parentCacheDir, htmlFile.absolutePath)
        } else {
            adUnit.setHtmlPath(htmlFile.absolutePath)
        }

        return adUnit as V
    }
}
