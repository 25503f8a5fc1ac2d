/*
 * Caches an ad unit's end-card assets as a Callable. It reads the end-card VAST file and extracts
 * its URLs. It then asks the cache to parse that content into assets, a download list and
 * rewritten VAST text, and overwrites the file with that text before downloading the listed files.
 * The AdUnit itself is returned, so the task passes the unit through unchanged.
 */
package ad.cache

import android.content.Context
import android.util.Pair
import model.AdUnit
import endcard.EndCardAssets
import exception.AdException
import kotlin.Triple
import util.AdLog
import util.FileUtils
import vast.VastErrorCode
import vast.VastUrlExtractor
import java.io.File
import java.util.concurrent.Callable

internal class EndCardTask<V>(
    private val cache: AdAssetCache,
    private val adUnit: AdUnit,
    private val cacheDir: File,
    private val context: Context
) : Callable<V> {

    @Throws(AdException::class)
    override fun call(): V {
        // When caching is disabled, no file is read or downloaded and the unit comes back as it
        // was.
        if (adUnit.disableCacheAsset) {
            AdLog.log("Disable cache asset mode.")
            return adUnit as V
        }

        val parentCacheDir = cacheDir.absolutePath
        val endCardVast = File(adUnit.endCardFilePath)
        val vastContent = FileUtils.readFileText(endCardVast)
        val endCardUrls = VastUrlExtractor.extractUrls(vastContent)

        val result: Triple<EndCardAssets, List<Pair<String, File>>, String> = cache.parseEndCard(parentCacheDir, vastContent, endCardUrls)
        val endCardAssets = result.first
        val filesToDownload = result.second
        val cachedVast = result.third

        // Overwrite the end card file with the content returned by parseEndCard
        AdAssetCache.FileWriter.write(AdAssetCache.TAG, cachedVast, endCardVast)

        AdAssetCache.downloadFiles(
            cache, filesToDownload, cacheDir,
            endCardAssets, adUnit, context, VastErrorCode.UNABLE_TO_FETCH_COMPANIONADS_OR_RESOURCE
        )

        return adUnit as V
    }
}
