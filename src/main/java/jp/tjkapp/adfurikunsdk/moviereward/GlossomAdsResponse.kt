package jp.tjkapp.adfurikunsdk.moviereward

/**
 * The outcome of one GlossomAdsLoader request. elapsedTime is in seconds and speed in MB/s.
 */
class GlossomAdsResponse {
    var contentSize = 0
    var zoneId = ""
    var adId = ""
    var isSuccess = false
    /**
     * Stays RESPONSE_CODE_UNKNOWN until a response code is read.
     */
    var responseCode = GlossomAdsLoader.RESPONSE_CODE_UNKNOWN
    var requestUrl: String? = null
    var errorMessage: String? = null
    var isTimeout = false
    var downloadedSize = 0
    var elapsedTime = 0f
    var speed = 0f
}
