package api

import java.net.URLEncoder

object RequestBuilder {
    /** Builds the url of one request to the ad server: its path and query parameters. */
    abstract class Builder<B : Builder<B>>(private val path: String) {
        private val params = LinkedHashMap<String, String>()

        /** Sets a query parameter; a null value leaves it out. */
        @Suppress("UNCHECKED_CAST")
        fun param(name: String, value: Any?): B {
            // Parameters keep their insertion order. Setting a name again replaces its value in
            // place.
            if (value != null) params[name] = value.toString()
            return this as B
        }

        fun build(server: String): String =
            params.entries.joinToString("&", "$server/$path?") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
    }
}
