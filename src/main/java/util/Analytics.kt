package util

/** Records the ad code's measurements (response times, download times, responses) in the log. */
object Analytics {
    @JvmStatic
    fun log(name: String, value: Any?) {
        // Logged at info level as "name: value"; a null value prints null.
        AdLog.info("Analytics $name: $value")
    }
}
