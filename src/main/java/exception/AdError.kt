package exception

import net.nend.android.internal.utilities.video.NendVideoAdClientError

/** A failure of an ad load, carrying the ad network's error. */
class AdError(val error: NendVideoAdClientError) : Exception(error.name)
