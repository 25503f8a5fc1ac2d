package exception

/** A failure of the ad code, carrying its message. */
class AdException(message: String?) : Exception(message)
